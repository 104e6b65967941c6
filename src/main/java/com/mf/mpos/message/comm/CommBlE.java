/*
 * Runs the IComm byte link over Bluetooth Low Energy through a BluetoothDeviceHelper. connect
 * opens the GATT link, discovers services, picks the first known UART-style service with its
 * notify (tx) and write (rx) characteristics, then enables notifications on tx. send writes to rx
 * in small chunks, and incoming bytes collect in the helper's queueData, which available, recv and
 * clear read. init must run first because it creates the helper that every other method uses.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.mf.mpos.util.Misc;

import java.util.List;
import java.util.UUID;

public class CommBlE implements IComm{
    String TAG = "CommBlE";
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDeviceHelper dh;
    private BluetoothDevice bluetoothDevice;

    /**
     * The three UUID tables are parallel: the service at index k pairs with the tx and rx entries
     * at the same index, so entries must be added or removed in all three together.
     */
    UUID[] array_uart_uuid=
            {
                    String2UUID( "FFF0"),
                    String2UUID("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
                    String2UUID("18F0"),
                    String2UUID("FF00"),
                    String2UUID( "0000FFF0-0000-1000-8000-00805F9B34FB"),
            };
    //设备到终端 收到蓝牙数据的特征
    String[] array_tx_uuid=
            {
                    "FFF1" ,
                    "49535343-1E4D-4BD9-BA61-23C647249616",
                    "2AF0" ,
                    "FF01",
                    "0000FFF4-0000-1000-8000-00805F9B34FB",
            };
    //终端到设备 向蓝牙写数据的特征
    String[] array_rx_uuid=
            {
                    "FFF2" ,
                    "49535343-8841-43F4-A8D4-ECBE34729BB3",
                    "2AF1" ,
                    "FF02",
                    "0000FFF1-0000-1000-8000-00805F9B34FB",
            };
    Context cxt;

    /**
     * Turns the adapter on and builds a new helper on every call; no other method creates dh.
     */
    @Override
    public void init(Context cxt ) {
        this.cxt = cxt;
    	BluetoothManager bluetoothManager =
                (BluetoothManager) cxt.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothManager.getAdapter().enable();
    	dh = new BluetoothDeviceHelper( cxt );
    }

	@Override
	public void destory() {
	}
    boolean onCharacteristicWriteed;

    /**
     * Strings of any other length pass through unchanged, and UUID.fromString throws
     * IllegalArgumentException if they are malformed.
     */
    static private UUID String2UUID( String suuid  ){
        UUID uuid = null;
        String sid ;
        // short 16-bit ids are expanded with the Bluetooth base UUID
        if( suuid.length() == 4 ){
            sid = String.format("0000%s-0000-1000-8000-00805F9B34FB",suuid);
        }else{
            sid = suuid;
        }
        uuid = UUID.fromString(sid);
        return uuid;
    }
    /**
     * tx carries data from the device and is subscribed to; rx is the characteristic that send
     * writes.
     */
    BluetoothGattCharacteristic tx;
    BluetoothGattCharacteristic rx;

    boolean connected =false;
    /**
     * Needs both this class's flag, set only after both characteristics were found, and the
     * helper's own link flag.
     */
    @Override
    public boolean isConnected() {
        return connected && dh.m_isConnected;
    }

    BluetoothGatt sgatt;
    /**
     * A null or empty address returns false without touching the current link; otherwise the old
     * link is dropped first and connected stays false until both characteristics are found.
     */
    @Override
    public boolean connect(String address) {
        int ntry =0;
        if( address == null ){
            return false;
        }
        if( address.length() ==0 ){
            return false;
        }
        connected = false;
        dh.disconnect();
        dh.setDevice( address );
        if( dh.connect() ){
            // Service discovery gets up to three attempts and is skipped when the GATT connect
            // fails.
            for( ntry=3 ; ntry >0 ; ntry --   ){
                Log.w(TAG,"connect: discoverServices ntry = "+ntry);
                if( dh.discoverServices() ){
                    break;
                }
            }
        }
        if( dh.isConnected() ){
            int k=0;
            BluetoothGattService uartsvc = null;
            // The first listed service present wins; if only "18F0" exists, k is 2, so tx is
            // "2AF0" and rx "2AF1".
            for( k=0 ; k < array_uart_uuid.length; k++ ){
                uartsvc = dh.getBluetoothGatt().getService(array_uart_uuid[k]);
                if( uartsvc != null ){
                    break;
                }
            }
            if( uartsvc != null  ){
                tx= uartsvc.getCharacteristic( String2UUID(array_tx_uuid[k]) );
                rx= uartsvc.getCharacteristic( String2UUID(array_rx_uuid[k]) );
                if( tx != null && rx != null ){
                    connected = true;
                }
                if( connected ){
                    boolean ret;
                    Log.w(TAG,"connected");
                    Log.w(TAG,"tx.getProperties()="+tx.getProperties() );
                    // Notification setup runs only when tx supports notify; its results are logged
                    // but do not change the return value.
                    if( ( tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY ) != 0 ){
                        ret = dh.setCharacteristicNotification(tx, true);
                        Log.w(TAG, "setCharacteristicNotification:  " + ret);
                        dh.readCharacteristic(tx);
                        List<BluetoothGattDescriptor>  dess = tx.getDescriptors();
                        for(BluetoothGattDescriptor desp: dess) {
                            if( ( tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY ) != 0 ){
                                desp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            }else if(  ( tx.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE ) != 0 ){
                                desp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            }
                            ret = dh.writeDescriptor( desp );
                            Log.w(TAG, "writeDescriptor :  " + desp.getUuid() + " " + ret);
                        }
                    }else{
                        Log.w(TAG, "getCharacteristic : tx == null  || rx != null ) ");
                    }
                }
            }else{
                Log.w(TAG, "uartsvc == null ");
            }
        }
        return connected ;
    }

    @Override
    public void disconnect() {
        dh.disconnect();
        connected = false;
    }
	/**
	 * Needs a successful connect, since rx is set there. Example: 40 bytes go out as 17, 17 and 6;
	 * a rejected write stops the loop, and the return counts only the bytes accepted before it.
	 */
	@Override
	public int send(byte[] buffer, int offset , int count ) {
		int newCount  = 0;
        int tlen;
        boolean c;
        // data is written in chunks of at most 17 bytes
		while( newCount < count   ){
            tlen= 17;
            if( newCount+tlen  > count ){
                tlen = count - newCount;
            }
			rx.setValue(Misc.getByteArray( buffer , offset+newCount , tlen));
			c= dh.writeCharacteristic(rx);
			if( c ){
				newCount = newCount + tlen   ;
			}else{
				break ;
			}
		}
		return newCount ;
	}
	@Override 
	public int available() {
		return dh.queueData.size();
	}

    @Override
    public void clear() {
        dh.queueData.clear();
    }

	/**
	 * Non-blocking: returns how many queued bytes were copied, 0 when nothing has arrived; each
	 * poll holds the queue's lock.
	 */
	@Override
	public int recv(byte[] buffer, int offset, int count ) {
		
		int newCount  = 0;
		
		while( newCount < count  && !dh.queueData.isEmpty() ){
			synchronized ( dh.queueData ) {						
				buffer[offset + newCount]=  (  dh.queueData.poll() ).byteValue();				
			}
			newCount++;
		}
		return newCount ;
	}
 	
}
