package com.welrarex.middleware;

import com.welrarex.middleware.core.Engine;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME="com.welrarex.middleware";

    public static final String BUILD_TYPE="debug";

    public static final int VersionCode=3350;
    public static final String VersionName="3.3.5";
    public static final String assetsModelMd5="2B6600D8DC9F7C5D22AF8E1A414263D2";
    public static final Engine engine=Engine.MNN;
    public static final String pid="03";
    public static final String preLearnMd5="7B93FFE2DFE0534A554FB7C75E7468CC";
}
