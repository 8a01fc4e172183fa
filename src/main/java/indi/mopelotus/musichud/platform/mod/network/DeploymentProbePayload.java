/*
 * Custom payload holding a fixed five-byte deployment marker, which ProxyDeploymentProbe
 * classifies as a request or a presence reply. Decoding always consumes the whole buffer. Encoding
 * requires exactly one of request and present to be true.
 */
package indi.mopelotus.musichud.platform.mod.network;

import indi.mopelotus.musichud.network.ProxyDeploymentProbe;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DeploymentProbePayload(boolean request, boolean present) implements CustomPacketPayload {
    public static final Type<DeploymentProbePayload> TYPE =
            new Type<>(Identifier.parse("musichud_tuneweave:deployment_probe"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeploymentProbePayload> CODEC =
            new StreamCodec<RegistryFriendlyByteBuf, DeploymentProbePayload>() {
                @Override
                public DeploymentProbePayload decode(RegistryFriendlyByteBuf input) {
                    // Any length other than five is drained so no bytes stay unread, and it yields
                    // (false, false), which matches neither kind.
                    if (input.readableBytes() != 5) {
                        input.skipBytes(input.readableBytes());
                        return new DeploymentProbePayload(false, false);
                    }
                    byte[] marker = new byte[5];
                    input.readBytes(marker);
                    return new DeploymentProbePayload(ProxyDeploymentProbe.isRequest(marker), ProxyDeploymentProbe.isPresent(marker));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf output, DeploymentProbePayload payload) {
                    // Rejecting equal flags means the (false, false) value decoded from malformed
                    // input can never be encoded and sent back out.
                    if (payload.request() == payload.present()) throw new IllegalArgumentException("Invalid deployment marker");
                    output.writeBytes(payload.request() ? ProxyDeploymentProbe.request() : ProxyDeploymentProbe.present());
                }
            };
    /**
     * This is the reply DedicatedDeploymentProbe sends once a probe request is accepted.
     */
    public static DeploymentProbePayload presence() {
        return new DeploymentProbePayload(false, true);
    }

    @Override
    public Type<DeploymentProbePayload> type() {
        return TYPE;
    }
}
