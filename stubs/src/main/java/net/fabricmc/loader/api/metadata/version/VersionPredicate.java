// Stand-in for Fabric Loader's VersionPredicate, parsed by java-semver.
package net.fabricmc.loader.api.metadata.version;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.expr.Expression;
import com.github.zafarkhaja.semver.expr.ExpressionParser;

import java.util.function.Predicate;

import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public interface VersionPredicate extends Predicate<Version> {
    static VersionPredicate parse(String raw) throws VersionParsingException {
        try {
            Expression expression = ExpressionParser.newInstance().parse(raw);
            return version -> version instanceof SemanticVersion semantic && expression.test(semantic.semver());
        } catch (ParseException | IllegalArgumentException error) {
            throw new VersionParsingException("Invalid version predicate: " + raw);
        }
    }
}
