// Stand-in for libv2ray's V2RayVPNServiceSupportsSet: what the core calls back on the VPN service.
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    long onEmitStatus(long code, String status);

    long prepare();

    boolean protect(long fd);

    long setup(String parameters);

    long shutdown();
}
