// Stand-in for libv2ray (the v2ray core's gomobile binding): the factory of V2RayPoint.
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {
    }

    public static V2RayPoint newV2RayPoint(V2RayVPNServiceSupportsSet supportSet, boolean adns) {
        return new V2RayPoint(supportSet);
    }
}
