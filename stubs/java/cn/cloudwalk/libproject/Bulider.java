// Stand-in for cloudwalk's UI library settings (its spelling), which can't be had here: the
// licence its screens are given.
package cn.cloudwalk.libproject;

public class Bulider {
    public static String licence;
}
