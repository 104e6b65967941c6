package com.mf.mpos.message.comm;

import android.content.Context;

/**
 * A byte link to a reader (BLE in CommBlE, the audio jack in CommAudio): init once, connect to an
 * address, then send and receive bytes; recv takes only what has arrived (available).
 */
public interface IComm {
	void init(Context cxt);

	void destory();

	boolean connect(String address);

	void disconnect();

	int send(byte[] data, int offset, int len);

	int available();

	int recv(byte[] data, int offset, int len);

	boolean isConnected();

	void clear();
}
