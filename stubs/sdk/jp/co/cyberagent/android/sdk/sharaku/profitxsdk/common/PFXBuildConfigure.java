// Stand-in for the ProFitX SDK (not served by any registry here): which ad server environment the SDK is built for.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common;

public final class PFXBuildConfigure {

    public enum PFXBuildEnv {
        DEV,
        STG,
        PRD
    }

    public static final PFXBuildEnv PFX_NATIVE_AD_ENV = PFXBuildEnv.PRD;

    private PFXBuildConfigure() {
    }
}
