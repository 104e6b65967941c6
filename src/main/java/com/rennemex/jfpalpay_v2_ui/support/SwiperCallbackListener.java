/*
 * Turns card reader events for one SwiperController into listener calls, using the controller's
 * package-private fields. A successful swipe stores the card data, opens the signature or password
 * screen and shuts the reader down; updates are mapped to state codes and forwarded until a swipe
 * succeeds or fails, after which cardSwiped silences them.
 */
package com.rennemex.jfpalpay_v2_ui.support;

import android.content.Intent;
import android.text.TextUtils;

import com.rennemex.jfpalpay_v2_dl.swipertask.CSwiperListener;
import com.rennemex.jfpalpay_v2_dl.swipertask.SwiperResultCodes;
import com.rennemex.jfpalpay_v2_ui.act.HandSignActivity;
import com.rennemex.jfpalpay_v2_ui.act.PasswordActivity;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.util.ByteUtil;
import com.rennemex.jfpalpay_v2_ui.util.LogUtil;

class SwiperCallbackListener extends CSwiperListener {
    final SwiperController owner;
    SwiperCallbackListener(SwiperController owner) {
        this.owner = owner;
    }

    @Override
    public void onSwipCardSuccess(String swiperInfo, String pinBlock, String randomKey) {
        Intent intent;
        owner.cardSwiped = true; // 刷卡成功需要不再上送状态码.
        owner.listener.onStateCall("0x1A2", randomKey);
        owner.payInfo.setSwiperInfo(swiperInfo);
        // Without a reader keyboard the pin block is stored as empty, so the check below then
        // picks PasswordActivity, because length 0 is not above 8.
        owner.payInfo.setPinBlock(!owner.isHasKeyBoard() ? "" : pinBlock);

        if (owner.payInfo.getPinBlock().length() > 8) {
            intent = new Intent(owner.context, HandSignActivity.class);//签名界面
        } else {
            intent = new Intent(owner.context, PasswordActivity.class);//密码输入
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.rennemex.jfpalpay.payModel", owner.payInfo); //这里把封装的对象传到SDK_UI中
        owner.context.startActivity(intent);
        if (owner.swiperTask != null) {
            owner.swiperTask.clear();
        }
        owner.clearSwiper();
        owner.stopSwipe();
    }

    @Override
    public void onUpdate(String tag, String value, SwiperResultCodes states) {
        if (owner.cardSwiped) {
            return;
        }

        LogUtil.debug("upData Action = %s", tag);
        String stateCode = owner.swiperTask.getUpdateKV().get(tag);

        if (!TextUtils.isEmpty(stateCode) && stateCode.equals("0x1A6")) {
            if (!owner.hasBizCode) { // 未传 bizCode 时重新发起刷卡
                byte[] bizCode = ByteUtil.toBytes(owner.payInfo.getBizCode());
                // With no bizCode on the payment, a 0x1A6 update restarts the swipe with an empty
                // password and the bizCode converted to bytes, and nothing is reported for it;
                // with a bizCode, 0x1A6 is reported like any other code.
                owner.swipeCard(owner.payInfo.getUserId(), "", bizCode);
                return;
            }
        } else {

            if (owner.swiperTask == null) { // 刷卡任务被置空的时候处理
                return;
            }

            if ("0x1A1".equals(stateCode)) {// 清除数据
                owner.swiperTask.clear();
            }
            if ("0x1A3".equals(stateCode)) { // 刷卡失败回调
                // cardSwiped is always false at this point, since true returns early above, so the
                // toggle sets it to true and every later update is ignored.
                owner.cardSwiped = !owner.cardSwiped;
                if (states != null)
                    owner.listener.onErrorStateCall(ResultCodes.SDK00.getSDKType(states.getSdkType()));
                return;
            }
            // A null code is dropped; every other code, including 0x1A1 after clearing, is
            // reported below.
            if (stateCode == null) {
                return;
            }

        }

        owner.listener.onStateCall(stateCode, value);
    }
}
