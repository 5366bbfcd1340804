// Stand-in for react-native-i18n's package (a plug-in of the React Native host, which can't run here): it serves only the JS app, so,
// like the shell's package here, it has no modules.
package com.AlexanderZaytsev.RNI18n;

import com.facebook.react.shell.MainReactPackage;

public class RNI18nPackage extends MainReactPackage {
}
