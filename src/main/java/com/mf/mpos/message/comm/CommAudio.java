/*
 * Runs the IComm byte link over audio: connect parses the address string into settings, pushes
 * them into static fields of MfAudioTrack and MfAudioRecord, starts recording and playback power,
 * and reports whether the link is up. send plays bytes through MfAudioTrack, while recv and
 * available drain the queue that MfAudioRecord fills. All link state lives in those static
 * classes, so every CommAudio instance shares it.
 */
package com.mf.mpos.message.comm;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.audio.MfAudioTrack;
import com.mf.mpos.pub.ModelConnectInfo;

import java.util.Map;

public  class CommAudio implements  IComm {
	String TAG ="CommAudio";
	private String serror ;

	/**
	 * Sets the first two flags to 1 and 0, or to 1 and 1 on one phone model; dflag[2] keeps the
	 * caller's value, and dflag0/dflag1 address settings can still override both.
	 */
	private void  getDecodeFlag(int[] dflag){
		String type= Build.MODEL;
		dflag[0]=1;
		dflag[1]=0;
		if( "HUAWEI G750-T01".equals(type) ){
			dflag[0]=1;
			dflag[1]=1;
		}

	}

	public static Map<String, String> connectparse( String address ){
		return ModelConnectInfo.connectparse(address);
	}
	
	@Override
	
	public boolean connect(String address  ) {	
		String ss;
		
		
		// An open link returns at once, so new address settings take effect only after disconnect.
		if( MfAudioTrack.isconnect() ){
			Log.w(TAG, "connect    MfAudioTrack.isconnect()");
			return true;
		}

		Map<String, String> map = connectparse( address );


		boolean btrace=false;
		if( map.containsKey("audiosave")){
			ss = map.get("audiosave");			
			btrace= ss.equals("1");
			if( btrace ){
				int[] vss ;
				vss = ModelConnectInfo.AddressToValue(address);
				
				ss="";
				// Joins the parsed values with dashes, e.g. {3, 5, 7} becomes "3-5-7".
				for( int n= 0 ; n < vss.length ; n++ ){
					if( n != 0 ){
						ss+= "-";
					}
					ss+= vss[n] ;

				}
				MfAudioRecord.paramstr = ss;
			}
			
		}
		
		int bpbase=0;
		if( map.containsKey("setBpsBase") ){
			ss = map.get("setBpsBase");
			// Integer.parseInt throws NumberFormatException on a non-numeric value and nothing
			// here catches it; values other than 0 or 1 fall back to 0.
			bpbase = Integer.parseInt( ss);
			if( bpbase <0 || bpbase >1 ){
				bpbase =0;
			}
		}
		
		
		// These keys change the static value only when present, so an earlier connect's setting
		// persists; keys with an else branch below reset to a default instead.
		if( map.containsKey("sendleading") ){
			ss = map.get("sendleading");
			MfAudioTrack.sendleading = Integer.parseInt( ss);
		}

		if( map.containsKey("sendleading2") ){
			ss = map.get("sendleading2");
			MfAudioTrack.sendleading2 = Integer.parseInt( ss);
		}
		
		if( map.containsKey("nMaxVolume") ){
			ss = map.get("nMaxVolume");
			MfAudioTrack.nMaxVolume = Integer.parseInt( ss);
		}

		if( map.containsKey("nsendpacksize") ){
			ss = map.get("nsendpacksize");
			MfAudioTrack.sendpacklen = Integer.parseInt( ss);
		}else{
			MfAudioTrack.sendpacklen = 0;
		}
		
		
		
		int[] dflag ={1,0,0};
		getDecodeFlag(dflag);
		if( map.containsKey("dflag0") ){
			ss = map.get("dflag0");
			dflag[0] = Integer.parseInt( ss);
		}
		if( map.containsKey("dflag1") ){
			ss = map.get("dflag1");
			dflag[1] = Integer.parseInt( ss);
		}

		if( map.containsKey("audioSource") ){
			ss = map.get("audioSource");
			MfAudioRecord.audioSource = Integer.parseInt( ss);
		}else{
			MfAudioRecord.audioSource = MediaRecorder.AudioSource.MIC ;
		}
		
		if( map.containsKey("sendmode") ){
			ss = map.get("sendmode");
			MfAudioTrack.sendmode = Integer.parseInt( ss);
		}else{
			MfAudioTrack.sendmode = 0;
		}
		
		
		MfAudioRecord.setDecodeFlag(dflag );
		MfAudioRecord.setBpsBase(  bpbase );
		

		MfAudioRecord.startRecord(btrace , false);
		MfAudioTrack.powerOnPlay();
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        return MfAudioTrack.isconnect() ;
	}
	
	@Override
	public void disconnect() {
		MfAudioRecord.stopRecord();
		MfAudioTrack.isplaypoweron = false;
	}
	@Override
	public int send(byte[] data, int offset, int len) {
		// The slice is copied before playback; the return is always len, whatever playback does.
		MfAudioRecord.recvheaderdata = false;
		byte[] tmpdata = new byte[len];
		for(int i=0;i<len;i++) {
			tmpdata[i] = data[offset+i];
		}
		MfAudioTrack.startPlay(tmpdata);
		return len;
	}
	@Override
	public int available() {
		int recvlen = MfAudioRecord.queueData.size();
		if(recvlen>0)
		{
			return recvlen;
		}
		return  0;
	}
	@Override
	public int recv(byte[] data, int offset, int len) {
		int recvlen=0;
		// Non-blocking: copies only bytes already queued and returns 0 when the queue is empty.
		while( recvlen<len &&  !MfAudioRecord.queueData.isEmpty() ){
			data[offset+recvlen] = MfAudioRecord.queueData.poll();
			recvlen++;
		}
		return recvlen;
	}

	@Override
	public void init(Context cxt ) {
		MfAudioTrack.Init(cxt);
	}
	@Override
	public void destory() {
    	disconnect();
		MfAudioTrack.destory();
    }

	@Override
	public boolean isConnected() {
		return  MfAudioTrack.isconnect();
	}
	@Override
	public void clear() {
		// Drains the queue in 1024-byte reads until available reports 0.
		while (available() > 0 ){
			byte[] data = new byte[1024];
			recv( data , 0 , data.length);
		}
		
	}
	
}
