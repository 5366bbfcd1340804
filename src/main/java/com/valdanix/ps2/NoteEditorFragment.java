package com.valdanix.ps2;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for editing a page's "note". Save writes the text into the caller's JSONObject in place
 * and stores it in the database under the object's "id".
 */
public class NoteEditorFragment extends DialogFragment {
  EditText noteEditor;
  private JSONObject note;

  public static void show(Activity activity, JSONObject note) {
    NoteEditorFragment fragment = new NoteEditorFragment();
    fragment.note = note;
    // The page also goes into the arguments, so a fragment that the system makes again has it.
    Bundle args = new Bundle();
    args.putString("note", note.toString());
    fragment.setArguments(args);
    fragment.show(activity.getFragmentManager(), "NoteEditorDialog");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (note == null) {
      try {
        note = new JSONObject(getArguments().getString("note"));
      } catch (JSONException e) {
        Log.e("NoteEditorFragment", "onCreateView: ", e);
      }
    }
    View view = inflater.inflate(R.layout.fragment_note_editor, container);
    Button btnSave = (Button) view.findViewById(R.id.btnSave);
    btnSave.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {
              note.put("note", noteEditor.getText().toString());
              // optInt gives 0 if the object has no "id".
              PSDb.getInstance().updatePageNote(note.optInt("id"), noteEditor.getText().toString());
            } catch (JSONException e) {
              Log.e("NoteEditorFragment", "onSaveClick: ", e);
            }
            // The dialog is dismissed even when writing the JSON fails.
            dismiss();
          }
        });
    noteEditor = (EditText) view.findViewById(R.id.edtNote);
    // optString gives "" when there is no note, so the editor starts empty.
    noteEditor.setText(note.optString("note"));
    return view;
  }
}
