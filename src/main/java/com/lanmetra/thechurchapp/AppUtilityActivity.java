package com.lanmetra.thechurchapp;

/**
 * The app-utility (developer/preview) screen. SplashActivity opens it only when
 * ApiClient.isAppUtilityEnabled(), which this build never is.
 */
public class AppUtilityActivity extends BaseActivity {
}
