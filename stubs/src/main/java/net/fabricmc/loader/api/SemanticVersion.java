// Stand-in for Fabric Loader's SemanticVersion, parsed by java-semver.
package net.fabricmc.loader.api;

import com.github.zafarkhaja.semver.ParseException;

public interface SemanticVersion extends Version {
    com.github.zafarkhaja.semver.Version semver();

    static SemanticVersion parse(String raw) throws VersionParsingException {
        try {
            // Strict three-part versions only, so 1.20 fails here, though Fabric Loader's own
            // parser accepts fewer components.
            com.github.zafarkhaja.semver.Version parsed = com.github.zafarkhaja.semver.Version.parse(raw);
            return new SemanticVersion() {
                @Override
                public com.github.zafarkhaja.semver.Version semver() {
                    return parsed;
                }

                @Override
                public String getFriendlyString() {
                    return parsed.toString();
                }
            };
        } catch (ParseException | IllegalArgumentException error) {
            throw new VersionParsingException("Invalid semantic version: " + raw);
        }
    }
}
