// Stand-in for react-native-photo-view's package (a plug-in of the React Native host, which can't run here): it serves only the JS app, so,
// like the shell's package here, it has no modules.
package com.reactnative.photoview;

import com.facebook.react.shell.MainReactPackage;

public class PhotoViewPackage extends MainReactPackage {
}
