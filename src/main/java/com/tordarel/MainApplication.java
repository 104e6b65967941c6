package com.tordarel;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.RennemexEnvironment;
import com.tordarel.anfu.AnfuPackage;
import com.tordarel.donglian.DonglianPackage;
import com.tordarel.mofang.MoFangPackage;
import com.tordarel.ocr.IDCardOCRPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Application: it keeps the reader names chosen from JavaScript, which outlive the
 * modules, lists the React packages whose modules JavaScript can call, and starts the payment SDK.
 */
public class MainApplication extends Application {
    private String anfuBluetoothName;
    private String donglianBluetoothName;
    private String mofangBluetoothName;

    @Override
    public void onCreate() {
        super.onCreate();
        // the payment SDK: its server (a setting, R.string.sdk_pay_server_url) and its plug-ins
        String payServer = getString(R.string.sdk_pay_server_url);
        RenneMexPay.getInstance().init(this, new RennemexEnvironment(payServer, payServer));
    }

    public List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(new DonglianPackage(), new MoFangPackage(), new AnfuPackage(),
                new IDCardOCRPackage());
    }

    public String getAnfuBluetoothName() {
        return anfuBluetoothName;
    }

    public void setAnfuBluetoothName(String anfuBluetoothName) {
        this.anfuBluetoothName = anfuBluetoothName;
    }

    public String getDonglianBluetoothName() {
        return donglianBluetoothName;
    }

    public void setDonglianBluetoothName(String donglianBluetoothName) {
        this.donglianBluetoothName = donglianBluetoothName;
    }

    public String getMofangBluetoothName() {
        return mofangBluetoothName;
    }

    public void setMofangBluetoothName(String mofangBluetoothName) {
        this.mofangBluetoothName = mofangBluetoothName;
    }
}
