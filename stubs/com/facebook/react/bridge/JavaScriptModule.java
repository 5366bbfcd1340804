// Stand-in for React Native's JavaScriptModule (the host can't run here): marks an interface that JS implements.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
