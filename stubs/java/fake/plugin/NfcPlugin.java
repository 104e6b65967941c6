// Stand-in for the NFC plug-in (the vendor's code that assets/testzip.zip carries, none here): the
// NfcTaskCallback that NfcTask loads. It reads the contactless card on the tag it is handed over
// IsoDep: GET PROCESSING OPTIONS with the amount (12 digits) and a random number, which the card
// answers with its template 77 (cryptogram, counter, track 2, sequence number). It hands the card on
// as "0&<card JSON>": trkData (tag 57), icData (the card's tags, then 9F02 amount and 9F37 number)
// and icRand (the number); a card that can't be read gives "-1".
package fake.plugin;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.jfpaldl.contract.DLContract;

import fake.reader.FakeReader;

import org.json.JSONObject;

import java.security.SecureRandom;

public class NfcPlugin implements DLContract.NFCTaskImpl.NfcTaskCallback {

    @Override
    public int isSupportNfc(Context context) {
        return NfcAdapter.getDefaultAdapter(context) == null ? -1 : 0;
    }

    @Override
    public int openNfc(Context context) {
        return NfcAdapter.getDefaultAdapter(context).isEnabled() ? 0 : 1;
    }

    /** Nothing was taken over on opening, so there is nothing to give back. */
    @Override
    public void disableNFC(Context context) {
    }

    @Override
    public void nfcReadCard(Intent intent, String pwd, String money, String waterNo,
                            DLContract.NFCTaskImpl.NfcListener listener) {
        listener.UI("正在读卡，请勿移开卡片");
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        try (IsoDep card = IsoDep.get(tag)) {
            card.connect();
            byte[] number = new byte[4];
            new SecureRandom().nextBytes(number);
            String rnd = FakeReader.hex(number);
            byte[] answer = card.transceive(FakeReader.bytes("80A800000C830A" + money + rnd + "00"));
            if (!FakeReader.hex(answer).endsWith("9000")) {
                throw new IllegalStateException("the card refused: " + FakeReader.hex(answer));
            }
            byte[] template = FakeReader.fields(answer).get("77");
            JSONObject json = new JSONObject();
            json.put("trkData", FakeReader.hex(FakeReader.fields(template).get("57")));
            json.put("icData", FakeReader.hex(template) + "9F0206" + money + "9F3704" + rnd);
            json.put("icRand", rnd);
            listener.completed("0&" + json);
        } catch (Exception e) {
            e.printStackTrace();
            listener.completed("-1");
        }
    }
}
