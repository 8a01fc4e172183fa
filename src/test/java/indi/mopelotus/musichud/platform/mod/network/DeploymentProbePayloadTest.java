/*
 * Round-trips DeploymentProbePayload through its CODEC on raw byte buffers. A payload is encoded
 * with exactly one of request or present set, and decoding must consume the whole body. Writing
 * into the arrays that ProxyDeploymentProbe.request() and present() return must not change what
 * the codec writes or accepts.
 */
package indi.mopelotus.musichud.platform.mod.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import indi.mopelotus.musichud.network.ProxyDeploymentProbe;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

class DeploymentProbePayloadTest {
    private static byte[] encode(boolean request, boolean present) {
        ByteBuf buffer = Unpooled.buffer();
        DeploymentProbePayload.CODEC.encode(new RegistryFriendlyByteBuf(buffer), new DeploymentProbePayload(request, present));
        return ByteBufUtil.getBytes(buffer);
    }

    private static DeploymentProbePayload decode(byte[] body) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(body));
        DeploymentProbePayload payload = DeploymentProbePayload.CODEC.decode(buffer);
        // Every body, even one not recognised as a marker, must be read to its end.
        assertEquals(0, buffer.readableBytes());
        return payload;
    }

    @Test
    void codecRoundTripsTheMarkersOnly() {
        ProxyDeploymentProbe.request()[4] = 0;
        ProxyDeploymentProbe.present()[0] = 0;
        assertEquals(new DeploymentProbePayload(true, false), decode(encode(true, false)));
        assertEquals(DeploymentProbePayload.presence(), decode(encode(false, true)));
        byte[] marker = ProxyDeploymentProbe.present();
        DeploymentProbePayload neither = new DeploymentProbePayload(false, false);
        // Bodies that differ from the marker in length, 4 or 6 bytes here, or in its fifth byte
        // decode to a payload with neither flag instead of throwing, so only an exact marker
        // counts.
        assertEquals(neither, decode(Arrays.copyOf(marker, 4)));
        assertEquals(neither, decode(Arrays.copyOf(marker, 6)));
        marker[4] = '.';
        assertEquals(neither, decode(marker));
        // The encoder accepts exactly one flag: both set or neither set is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> encode(true, true));
        assertThrows(IllegalArgumentException.class, () -> encode(false, false));
    }
}
