// Stand-in for cloudwalk's ID card scanning screen, which can't be had here. It reads a side of the
// card ("ocr_flag" 1 front, 0 back) only under a licence the SDK accepts (extra "LICENCE"); every
// licence is refused, so it says so and ends without a result, as the screen does with an invalid
// licence.
package cn.cloudwalk.libproject;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import cn.cloudwalk.IDCardSDK;

public class OcrCameraActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (IDCardSDK.getInstance(this).cwCreateIdCardRecog(this, getIntent().getStringExtra("LICENCE")) != 0) {
            Toast.makeText(this, "授权码无效", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
