/*
 * Wraps the native speex library: initEncoder loads it and opens an encoder in mode 5, and a
 * failed load is only logged.
 */
package cn.velvevik.remote;

class Speex {

	private void loadNativeLibrary(){
		try {
			//加载原生speex库
			System.loadLibrary("speex");
		} catch (Throwable e) {
			e.printStackTrace();
		} 
	}
	
	public void initEncoder(){
		loadNativeLibrary();
		open(5);
	}

	public native int open(int mode);
	public native int getFrameSize();
	public native int encode(short[] lin, int offset, byte[] encoded);
}
