// Stand-in for Baidu location's Jni class, whose native library isn't here: it hands AesCipher
// a key and IV as "key|iv". The real value lives in the library; this one is the stand-in's own.
package com.baidu.location;

public class Jni {
    public static String getldkaiv() {
        return "tordarel-standin-aes-key-32bytes|standin-iv-16byt";
    }
}
