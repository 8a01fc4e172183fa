/*
 * Checks the Fabric pre-launch guard that needs ModernUI at a minimum version. onPreLaunch must
 * pass with the bound packaged in the mod and the ModernUI on the test classpath.
 * parseModernUiRequirement must accept only a ">=" bound on a semantic version. requireModernUi
 * must reject a missing or older ModernUI when its flag is true, accept an equal one, and check
 * nothing when the flag is false.
 */
package indi.mopelotus.musichud.fabric;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

import org.junit.jupiter.api.Test;

class FabricClientDependenciesTest {
    @Test
    void preLaunchPassesWithThePackagedBoundAndTheInstalledModernUi() {
        assertDoesNotThrow(() -> new FabricClientDependencies().onPreLaunch());
    }

    @Test
    void onlyASemanticLowerBoundParses() {
        assertDoesNotThrow(() -> FabricClientDependencies.parseModernUiRequirement(">=3.11.0"));
        // null, a bare version, an upper bound and a non-numeric lower bound must each fail with
        // VersionParsingException rather than giving a predicate.
        for (String raw : new String[] {null, "3.11.0", "<4", ">=abc"}) {
            assertThrows(VersionParsingException.class, () -> FabricClientDependencies.parseModernUiRequirement(raw));
        }
    }

    @Test
    void missingOlderAndAcceptedVersions() throws VersionParsingException {
        VersionPredicate required = FabricClientDependencies.parseModernUiRequirement(">=3.11.0");
        assertThrows(IllegalStateException.class, () -> FabricClientDependencies.requireModernUi(true, null, required));
        assertThrows(IllegalStateException.class,
                () -> FabricClientDependencies.requireModernUi(true, SemanticVersion.parse("3.10.9"), required));
        // 3.11.0 passes against ">=3.11.0", so the bound is inclusive, while 3.10.9 just below it
        // was refused.
        FabricClientDependencies.requireModernUi(true, SemanticVersion.parse("3.11.0"), required);
        // With the flag false, even an absent version (null) passes.
        FabricClientDependencies.requireModernUi(false, null, required);
    }
}
