/*
 * At client pre-launch, reads the ModernUI version requirement stored as a custom value in this
 * mod's packaged metadata, and stops startup if ModernUI is absent or its version falls outside
 * that requirement. onPreLaunch gathers the raw constraint and the installed version.
 * parseModernUiRequirement validates the constraint, and requireModernUi applies it. A malformed
 * constraint is rethrown as IllegalStateException.
 */
package indi.mopelotus.musichud.fabric;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public final class FabricClientDependencies implements PreLaunchEntrypoint {
    @Override
    public void onPreLaunch() {
        // Dedicated servers return before any metadata is read, so the requirement is enforced
        // only on clients.
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) {
            return;
        }
        // The required ModernUI range comes from the packaged mod metadata.
        FabricLoader loader = FabricLoader.getInstance();
        String raw = loader.getModContainer("musichud_tuneweave")
                .orElseThrow()
                .getMetadata()
                .getCustomValue("musichud_tuneweave_client_modernui")
                .getAsString();
        try {
            // An absent modernui container becomes a null version, which requireModernUi reports
            // as "missing" rather than testing.
            requireModernUi(true, loader.getModContainer("modernui")
                    .map(container -> container.getMetadata().getVersion())
                    .orElse(null), parseModernUiRequirement(raw));
        } catch (VersionParsingException error) {
            throw new IllegalStateException("Invalid packaged ModernUI client requirement", error);
        }
    }

    /**
     * Only lower-bound constraints are accepted, and the text after ">=" must also parse as a
     * semantic version. For example, ">=3.11.1" passes, while "3.11.1" fails the prefix test. The
     * SemanticVersion result is discarded because it serves only as a validation step.
     */
    static VersionPredicate parseModernUiRequirement(String raw) throws VersionParsingException {
        if (raw == null || !raw.startsWith(">=")) {
            throw new VersionParsingException("Invalid ModernUI client constraint");
        }
        SemanticVersion.parse(raw.substring(2));
        return VersionPredicate.parse(raw);
    }
    /**
     * With client false the check does nothing, even when ModernUI is missing.
     */
    static void requireModernUi(boolean client, Version installedVersion, VersionPredicate required) {
        if (!client) return;
        if (installedVersion == null || !required.test(installedVersion)) {
            throw new IllegalStateException("Missing or unsupported ModernUI for MusicHud TuneWeave client; installed: "
                    + (installedVersion == null ? "missing" : installedVersion.getFriendlyString()));
        }
    }
}
