/*
 * Opens a classic Bluetooth RFCOMM socket to a device by trying up to four socket-creation methods
 * in a fixed order until one yields a connected socket. connectBluetoothDevice drives the
 * sequence, and each public create step gets a socket through a private reflection helper, waits
 * the given delay, calls DeviceDependency.Print and then connect. Any failure in a step is
 * printed, the socket is closed and null is returned, which moves connectBluetoothDevice on to the
 * next method. The static channel field is shared state that only the last fallback reads.
 */
package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.util.Log;

import com.newwmlab.bluetoothconn.DeviceDependency;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public class BluetoothManagerBase {

	private static final String TAG = "BluetoothManagerBase";
    /**
     * Service UUID passed to both service-record attempts in connectBluetoothDevice.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Asks the device for its service UUIDs through reflection; any lookup or invocation failure
     * is printed and yields null rather than an exception.
     */
    private ParcelUuid[] getUuids(BluetoothDevice device) {

    	ParcelUuid[] returnValue = null;
        try {
            java.lang.reflect.Method method = device.getClass()
                    .getMethod("getUuids");
            returnValue = (ParcelUuid[]) method.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
	}

    
	/**
	 * Returns the first socket that connects, or null once all four attempts fail; each attempt
	 * sleeps 3000 ms before connecting, so a full failure blocks the calling thread for at least
	 * 12 seconds plus the connect time.
	 */
	public  static BluetoothSocket connectBluetoothDevice( BluetoothDevice device ) {
				
    	BluetoothSocket btSocket = null;
		Log.d(TAG, "connectBluetoothDevice" );

		Log.d(TAG, "connectBluetoothDevice createRfcommSocketToServiceRecord" );
	    // The order matters: the secure service-record socket is preferred, and each later call
	    // runs only when the previous one returned null.
	    btSocket = createRfcommSocketToServiceRecord(device, SPP_UUID, 3000);	
	    if(btSocket == null){
	    	Log.d(TAG, "connectBluetoothDevice createInsecureRfcommSocketToServiceRecord" );
	    	btSocket = createInsecureRfcommSocketToServiceRecord(device, SPP_UUID, 3000);
	    }	        
	    if(btSocket == null){
	    	Log.d(TAG, "connectBluetoothDevice createRfcommSocket" );
	    	// This step always uses channel 1, whatever the static channel field holds.
	    	btSocket = createRfcommSocket(device, 3000);
	    }
	    if(btSocket == null){
	    	Log.d(TAG, "connectBluetoothDevice createInsecureRfcommSocket" );
	    	// Reads the static channel field, which is 1 unless other code changes it.
	    	btSocket = createInsecureRfcommSocket(device, channel, 3000);
	    }
		return btSocket;
	}
    
    /**
     * Calls createInsecureRfcommSocketToServiceRecord by reflection; NoSuchMethodException means
     * the device's runtime class lacks it, and an exception thrown inside the platform call
     * arrives wrapped in InvocationTargetException.
     */
    private static BluetoothSocket createInsecureRfcommSocketToServiceRecordMethod( BluetoothDevice dev, UUID uuid) 
  		  throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
    	BluetoothSocket socket = null;
    	Log.d(TAG, "createInsecureRfcommSocketToServiceRecord..." );
        java.lang.reflect.Method m;
        m = dev.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", 
        		new Class[] { UUID.class });
        socket = (BluetoothSocket) m.invoke(dev, uuid );
        Log.d(TAG, "createInsecureRfcommSocketToServiceRecord:"+socket );
        return socket;
    }
    /**
     * Same reflective lookup for the secure service-record variant; no connection is made here.
     */
    private static BluetoothSocket createRfcommSocketToServiceRecordMethod( BluetoothDevice dev, UUID uuid) 
  		  throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
    	BluetoothSocket socket = null;
    	Log.i(TAG, "createRfcommSocketToServiceRecord..." );
        java.lang.reflect.Method m;
        m = dev.getClass().getMethod("createRfcommSocketToServiceRecord", 
        		new Class[] { UUID.class });
        socket = (BluetoothSocket) m.invoke(dev, uuid );
        Log.i(TAG, "createRfcommSocketToServiceRecord:"+socket );
        return socket;
    }    
    /**
     * Reflectively creates an insecure socket on a raw RFCOMM channel number instead of a service
     * UUID.
     */
    private static BluetoothSocket createInsecureRfcommSocketMethod(BluetoothDevice dev, int channel ) 
    		throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
    	BluetoothSocket socket = null;
	    Log.i(TAG, "createInsecureRfcommSocket..." );
        java.lang.reflect.Method m;
        m = dev.getClass().getMethod("createInsecureRfcommSocket", 
        		new Class[] { int.class }  );
        socket = (BluetoothSocket) m.invoke( dev, channel );
	    Log.i(TAG, "createInsecureRfcommSocketMethod:"+socket );
        return socket;
    }
    /**
     * Reflectively creates a socket on the given channel; the caller still has to call connect on
     * it.
     */
    private static BluetoothSocket createRfcommSocketMethod(BluetoothDevice dev, int channel ) 
    		throws NoSuchMethodException, InvocationTargetException, IllegalAccessException{
    	BluetoothSocket socket = null;
	    Log.i(TAG, "createRfcommSocket..." );
        java.lang.reflect.Method m;
        m = dev.getClass().getMethod("createRfcommSocket", 
        		new Class[] { int.class }  );
        socket = (BluetoothSocket) m.invoke(dev, channel );
	    Log.i(TAG, "createRfcommSocketMethod:"+socket );
        return socket;
    }
    
    /**
     * Read only by the insecure channel fallback in connectBluetoothDevice; being static and
     * non-final, a change here affects every later call.
     */
    static int channel=1;
    /**
     * Returns a connected socket or null; a creation failure is printed and leaves socket null,
     * which skips the connect attempt below.
     */
    public static BluetoothSocket createInsecureRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid, int time) {
    	Log.d(TAG, "createInsecureRfcommSocketToServiceRecord>>>1");
        BluetoothSocket socket = null;
        try {
        	socket = createInsecureRfcommSocketToServiceRecordMethod(device,uuid);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }catch (Exception e){
        	e.printStackTrace();
        }
        
        try {
            DeviceDependency.Print();
        	if(socket !=null){
        		Log.d(TAG, "createInsecureRfcommSocketToServiceRecord socket !=null");
        		try {
					Thread.sleep(time);
	        		socket.connect();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
        	}
		} catch (Exception e) {
			// An IOException from connect, or any other exception, lands here; errors while
			// closing, including the null-pointer case when no socket was created, are printed and
			// ignored.
			e.printStackTrace();
			Log.d(TAG, "createInsecureRfcommSocketToServiceRecord IOException");
    		try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (NullPointerException e1) {	           
            	e1.printStackTrace();
            }
            // a socket that failed to connect is not handed out
            socket = null;
		}
 
        return socket ;
    }
    
	/**
	 * Calls connect without a null check, so a failed creation throws NullPointerException, which
	 * the outer catch turns into a null return just like a failed connect.
	 */
	public static BluetoothSocket createRfcommSocketToServiceRecord(BluetoothDevice device, UUID uuid, int time) {
		Log.d(TAG, "createRfcommSocketToServiceRecord>>>2");
    	BluetoothSocket socket = null;
    	try {
			socket = createRfcommSocketToServiceRecordMethod(device,uuid);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}catch (Exception e){
	    	e.printStackTrace();
	    }

		try {
            DeviceDependency.Print();
			try {
				Thread.sleep(time);
	            socket.connect();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {			
			// Catches the connect IOException and the null-socket NullPointerException alike;
			// either way the method returns null.
			e.printStackTrace();
			Log.d(TAG, "createRfcommSocketToServiceRecord IOException");

        	try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (NullPointerException e1) {	           
            	e1.printStackTrace();
            }
            socket = null;
		}

        return socket ;
    }
	
	/**
	 * The channel parameter shadows the static channel field inside this method.
	 */
	public static BluetoothSocket createInsecureRfcommSocket(BluetoothDevice device, int channel,int time ) {
		Log.d(TAG, "createInsecureRfcommSocket>>>3");
        BluetoothSocket socket = null;
        try {
            socket =createInsecureRfcommSocketMethod(device,channel);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e){
        	e.printStackTrace();
        }
        try {
            DeviceDependency.Print();
            try {
				Thread.sleep(time);
	            Log.d(TAG, "createInsecureRfcommSocket socket !=null");
	            socket.connect();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {			
			e.printStackTrace();
			Log.d(TAG, "createInsecureRfcommSocket IOException");
        	try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (NullPointerException e1) {	           
            	e1.printStackTrace();
            }
            socket = null;
		}		
		return socket;
    }
	
	/**
	 * Always passes channel 1 to createRfcommSocketMethod; null handling is the same as in the
	 * secure service-record step.
	 */
	public static BluetoothSocket createRfcommSocket(BluetoothDevice device, int time ) {
		Log.d(TAG, "createRfcommSocket>>>4");
		BluetoothSocket socket = null;
        try {
            socket =createRfcommSocketMethod(device,1);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }  catch (Exception e){
        	e.printStackTrace();
        }
        try {
            DeviceDependency.Print();
            try {
				Thread.sleep(time);
	            Log.d(TAG, "createRfcommSocket socket !=null");
	            socket.connect();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {			
			e.printStackTrace();
			Log.d(TAG, "createRfcommSocket IOException");
        	try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (NullPointerException e1) {	           
            	e1.printStackTrace();
            }
            socket = null;
		}		
		return socket;
    }

}
