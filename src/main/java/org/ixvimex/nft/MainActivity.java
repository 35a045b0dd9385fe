package org.ixvimex.nft;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  @Override
  protected String getMainComponentName() {
    return "main";
  }

  /**
   * Passes null so that no saved instance state is restored.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Saved state is discarded, so a recreated activity starts its React screens fresh.
    super.onCreate(null);
  }
}
