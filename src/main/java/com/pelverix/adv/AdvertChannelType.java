/*
 * Channel identifiers as string constants, plus a builder: buildWallChannel("uc") gives
 * "wall_uc:none".
 */
package com.pelverix.adv;

import java.io.Serializable;

/**
 * 定义行为标识的具体定义
 */
public class AdvertChannelType implements Serializable
{

    private static final long serialVersionUID = 1L;
    public static final String wallPrefix="wall_";
    public static final String huodongChannel="huodong";
    public static final String ucChannel="uc";

    /**
     * A null argument is concatenated as text, giving "wall_null:none".
     */
    public static String buildWallChannel(String preChannel){
        return wallPrefix+preChannel+":none";
    }

}
