/*
 * Static helpers for the audio code: hex dumps to the log, a 44-byte WAV header writer, whole-file
 * load and save, storage path lookup and byte-array copying and decoding. init must run first,
 * because getFilePath and getSDPath read the data path it stores. The copy and string helpers
 * build on memcpy, which limits the length to what both arrays can hold.
 */
package com.mf.mpos.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MfAudioMisc {
    private static Context      appctx;
    private static String       m_app_data_path;

    /**
     * Keeps only the low byte of each sample, so 0x1234 is logged as 34.
     */
    public static void traceHex(String LOG_TAG,String msg,short[] buf,int len) {
        byte[] buf_ = new byte[len];
        for (int i_=0;i_<len;i_++){
            buf_[i_] = (byte) buf[i_];
        }
        traceHex(LOG_TAG,msg,buf_,len);
    }

    public static String byte2asc( byte b )
    {
        // Masking with 0xFF removes the sign before formatting, so -1 gives "FF" and 10 gives "0A"
        // after padding.
        String s= Integer.toHexString(0xFF & b).toUpperCase();
        if ( s.length()==1 )s = "0"+s;
        return s;
    }

    /**
     * Logs msg, then the bytes as hex in rows of 16. For example, len 20 logs one full row
     * followed by a row of 4.
     */
    public static void traceHex(String LOG_TAG,String msg,byte[] buf,int len){
        int i;
        int h;
        String strline="";
        Log.d(LOG_TAG,msg);
        for (i= 0; i<len ; i++ ) {
            h = buf[i];
            if ( h<0 ) h+=256;

            String s = Integer.toHexString(h).toUpperCase();
            if ( h<16 ) s = "0"+s;

            strline += s+" ";

            if ( i%16==15 ){
                Log.d(LOG_TAG,strline);
                strline = "";
            }
        }
        // strline is never null here, so this always logs the trailing partial row. When len is a
        // multiple of 16, including 0, it logs an empty string.
        if ( strline!=null ) Log.d(LOG_TAG,strline);
    }

    /**
     * Writes a 44-byte RIFF/WAVE header with multi-byte fields in little-endian order. For
     * example, a SampleRate of 44100 (0xAC44) is written as 44 AC 00 00. The caller supplies
     * ChunkSize and ByteRate. Block align is fixed at 4 and bits per sample at 16, whatever
     * Channels is. An IOException is only printed, and the caller is not told.
     */
    public static void WriteWaveFileHeader(
            FileOutputStream out,
            long totalAudioLen,
            long ChunkSize,
            long SampleRate,
            int  Channels,
            long ByteRate) {
        byte[] header = new byte[44];
        header[0] = 'R';    // RIFF/WAVE header
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) (ChunkSize & 0xff);
        header[5] = (byte) ((ChunkSize >> 8) & 0xff);
        header[6] = (byte) ((ChunkSize >> 16) & 0xff);
        header[7] = (byte) ((ChunkSize >>24) & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';    // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16;    // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1;        // format = 1
        header[21] = 0;
        header[22] = (byte) Channels;
        header[23] = 0;
        header[24] = (byte) (SampleRate & 0xff);
        header[25] = (byte) ((SampleRate >> 8) & 0xff);
        header[26] = (byte) ((SampleRate >> 16) & 0xff);
        header[27] = (byte) ((SampleRate >> 24) & 0xff);
        header[28] = (byte) (ByteRate & 0xff);
        header[29] = (byte) ((ByteRate >> 8) & 0xff);
        header[30] = (byte) ((ByteRate >> 16) & 0xff);
        header[31] = (byte) ((ByteRate >> 24) & 0xff);
        header[32] = 4;    // block align
        header[33] = 0;
        header[34] = 16;        // bits per sample
        header[35] = 0;
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte) (totalAudioLen & 0xff);
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
        try{
            out.write(header, 0, 44);
        } catch (IOException e ){
            e.printStackTrace();
        }
    }

    /**
     * Sizes the buffer from available() and reads it in one call. Returns null if the file cannot
     * be opened or reading fails.
     */
    public static byte[] loadWaveFile(String filename) {
        byte[] data = null;
        try {
            FileInputStream fin = new FileInputStream(filename);
            data = new byte[fin.available()];
            fin.read(data);
            fin.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Appends ".xnv" to the name and overwrites any existing file; empty data writes nothing.
     * Returns false if opening, writing or closing the file fails.
     */
    public static boolean saveWaveFile(String filename, byte[] data, int Rate ) {
        if ( data.length==0)return true;
        filename = filename+".xnv";
        try (FileOutputStream out = new FileOutputStream(filename, false)) {
            {
                Log.w("MfAudioMisc","saveWaveFile:"+ filename + " "+ data.length);

                out.write(data);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Stores the application context and the app files directory with a trailing "/". The
     * directory is used as the fallback root in getSDPath.
     */
    public static void init( Context ctx ){
    	appctx = ctx.getApplicationContext();
    	m_app_data_path =ctx.getFilesDir().getAbsolutePath() + "/";
    }
    
    public static String getFilePath(){
        return m_app_data_path;
    }

    /**
     * Uses the external storage root when it is mounted, otherwise the app files path, and appends
     * dir when it is non-empty. For example, dir "log" and file "a.wav" give root/log/a.wav. mkdir
     * creates only the last directory level, and if it fails, the failure is just logged and the
     * path is returned anyway.
     */
    public static String getSDPath( String dir, String filename) {
        String sdDrive = m_app_data_path;
        boolean sdCardExist = Environment.getExternalStorageState().equals(   
                android.os.Environment.MEDIA_MOUNTED);
        //判断sd卡是否存在   
        if (sdCardExist) {
            sdDrive = Environment.getExternalStorageDirectory().toString();
        }
        if ( dir.length()>0) sdDrive += File.separator + dir;

        File file = new File( sdDrive);

        if  ((!file.exists()) && ( !file.mkdir( )))
        {
            Log.v("MfAudioMisc", "file.mkdir error " + sdDrive );
        }

        String fullfilename = sdDrive + File.separator + filename;
        return fullfilename; 
    }
    
    /**
     * format is a SimpleDateFormat pattern such as "yyyyMMdd", applied to the current time in the
     * default locale.
     */
    public static String get_date_time( String format ) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        Calendar cal = Calendar.getInstance();
        String time = simpleDateFormat.format(new Date(cal.getTimeInMillis()));
        return time;
    }
    
    /**
     * An interruption is only printed. The thread's interrupted status is not restored after the
     * sleep is cut short.
     */
    public static void Sleep( long millis ){
        try{
            Thread.sleep(millis);
        }catch( InterruptedException e){
            e.printStackTrace();
        }
    }

	/**
	 * Returns true if the path already exists, including as a file, or if a single-level mkdir
	 * succeeds.
	 */
	public static boolean isFolderExists(String strFolder)
	{
		File file = new File(strFolder);
		
		if  (!file.exists())
		{
		  if  (file.mkdir())
		  {
		     return true;
		  }
		  else
		     return false;
		}
		return true;
	} 
	
	public static int memcpy( byte[] dst, byte[] src, int len ){
        return memcpy(dst, 0, src, 0, len);
    }
	
	/**
	 * Reduces len so it fits the space after both offsets and returns the number of bytes copied.
	 * For example, dst length 10, dst_offset 8 and len 5 copy 2 bytes. An exception in the loop is
	 * printed, and the already reduced len is returned.
	 */
	public static int memcpy( byte[] dst,  int dst_offset, byte[] src,int src_offset,  int len ){
        try {
            int i;
            
            if ( len > dst.length - dst_offset)
                len = dst.length - dst_offset;
        
            if ( len > src.length - src_offset)
                len = src.length - src_offset;
        
            for (i=0;i<len;i++){
                dst[i+dst_offset] = src[i+src_offset];
            }
        
            return len;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return len;
    }

    @SuppressLint("DefaultLocale")
	public static byte[] getByteArray(byte[] data, int Startindex)
	{
		return getByteArray(data, Startindex, data.length - Startindex);
	}
	/**
	 * 截取Byte数组
	 * @param data
	 * @param Startindex
	 * @param len
	 * @return byte 数组
	 */
	public static byte[] getByteArray(byte[] data,int Startindex,int len){
	
		// If data holds fewer than len bytes after Startindex, the tail of temp stays zero. A
		// negative len throws here, because nothing catches it.
		byte[] temp = new byte[len];
		memcpy(temp, 0, data, Startindex, len);
		return temp;
	}
	/*
	 * 字节转换成字符串
	 */
	public static String BytesToStr( byte[] b , int begin, int len,String charsetName )
	{
		// A non-positive length, or a charset name that is not supported, gives an empty string.
		if ( len<=0 ) return "";
		
		b = getByteArray(b,begin,len );
		
		String temp ="";
		try {
			temp = new String(b, charsetName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return temp;
	}
	/**
	 * Decodes as UTF-8 up to the first zero byte, or the whole array if there is none. For
	 * example, bytes 41 42 00 43 give "AB".
	 */
	public static String BytesToStrByJni(byte[] _b)
	{
		int slen = 0;
		for(int i=0;i<_b.length;i++ ){
			if ( _b[i]==0 ) break;
			slen++;
		}
		if (slen>=_b.length)
			slen = _b.length;
		return BytesToStr(_b,0,slen,"UTF8");
	}
}
