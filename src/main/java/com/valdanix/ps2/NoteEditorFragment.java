/*
 * Dialog that edits the note of one page held as JSON. show stores the page both in a field and as
 * a string argument, and onCreateView rebuilds it from that argument when the field is empty. The
 * save button writes the text into the JSON and the database, then closes.
 */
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

public class NoteEditorFragment extends DialogFragment {
  EditText noteEditor;
  private JSONObject page;

  public static void show(Activity activity, JSONObject page) {
    NoteEditorFragment fragment = new NoteEditorFragment();
    fragment.page = page;
    // The page also goes into the arguments, so a fragment that the system makes again has it.
    Bundle args = new Bundle();
    args.putString("page", page.toString());
    fragment.setArguments(args);
    fragment.show(activity.getFragmentManager(), "NoteEditorDialog");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The field is null when the system recreated the fragment, so the page is parsed back from
    // the arguments. A parse error is only logged and leaves page null.
    if (page == null) {
      try {
        page = new JSONObject(getArguments().getString("page"));
      } catch (JSONException e) {
        Log.e("NoteEditorFragment", "onCreateView: ", e);
      }
    }
    View view = inflater.inflate(R.layout.fragment_note_editor, container);
    Button btnSave = view.findViewById(R.id.btnSave);
    btnSave.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {
              page.put("note", noteEditor.getText().toString());
              // optInt gives 0 when the page JSON has no id.
              PSDb.getInstance().updatePageNote(page.optInt("id"), noteEditor.getText().toString());
            } catch (JSONException e) {
              Log.e("NoteEditorFragment", "onSaveClick: ", e);
            }
            dismiss();
          }
        });
    // noteEditor is assigned after the listener is set. This works because a click can only come
    // once the view is shown.
    noteEditor = view.findViewById(R.id.edtNote);
    // optString gives an empty string when the page has no note.
    noteEditor.setText(page.optString("note"));
    return view;
  }
}
