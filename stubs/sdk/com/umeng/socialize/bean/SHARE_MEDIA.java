/*
 * Stand-in for the Umeng social sign-in and share SDK: the platforms the app names.
 */
package com.umeng.socialize.bean;

/**
 * Umeng's enum lists many more platforms than these four.
 */
public enum SHARE_MEDIA {
    QZONE, QQ, SINA, DOUBAN
}
