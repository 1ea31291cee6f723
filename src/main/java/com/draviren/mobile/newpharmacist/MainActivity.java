/*
 * Activity that starts the React Native component "newpharmacist" with developer support off and
 * supplies the packages whose view managers it uses.
 */
package com.draviren.mobile.newpharmacist;

import com.draviren.mobile.newpharmacist.myWebView.MyReactPackage;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "newpharmacist";
    }

    @Override
    protected boolean getUseDeveloperSupport() {
        return false;
    }

    //后注册的同名视图生效，RCTWebView 使用 MyReactWebViewManager
    @Override
    protected List<ReactPackage> getPackages() {
        // MyReactPackage has to stay last, and ReactNativeSide also searches this list from the
        // end.
        return Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new MyReactPackage());
    }
}
