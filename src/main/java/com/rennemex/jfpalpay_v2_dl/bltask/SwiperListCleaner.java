/*
 * Blanks, in place, each prefix in the scanner's list that equals no cached model's type name.
 */
package com.rennemex.jfpalpay_v2_dl.bltask;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;

import java.util.Iterator;

class SwiperListCleaner implements Runnable {

    final BluetoothScanner scanner;

    SwiperListCleaner(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        try {
            if(scanner.swiperList!=null){
                for(int j=0; j<scanner.swiperList.length; j++){
                    boolean need = true;
                    Iterator<DLBean> itModels= scanner.models.iterator();
                    while(itModels.hasNext()){
                        DLBean model = itModels.next();
                        if( scanner.swiperList[j].equals(model.getDeviceTypeName())){
                            need = false;
                            break;
                        }
                    }
                    if(need){
                        // Set to "" rather than removed so the array keeps its length, and filter
                        // skips empty entries. Example: {"A1","B2"} with only "A1" models becomes
                        // {"A1",""}.
                        scanner.swiperList[j] = "";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }//.. end try
    }
}
