# Turns the AARs that Maven fetched into what a plain JVM build can use: their classes go onto the
# class path (target/classes, test-only ones into target/test-classes), their view ids (from R.txt) into
# target/lib-res, and aapt builds R, the resource apk and the manifest that Robolectric loads.
set -e
framework="$1"
t=target
rm -rf $t/aar-x $t/lib-res $t/generated-sources/r
mkdir -p $t/aar-x $t/lib-res/values $t/generated-sources/r/be/milenix/webview $t/classes $t/test-classes $t/manifest
packages=""
ids=""
for aar in $t/aar/*.aar $t/test-aar/*.aar; do
    [ -f "$aar" ] || continue
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=$t/classes
    case "$aar" in $t/test-aar/*) out=$t/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
    if [ $out = $t/classes ] && grep -q '^int id ' "$dir/R.txt" 2>/dev/null; then
        ids="$ids$(grep '^int id ' "$dir/R.txt" | cut -d' ' -f3 | sed 's/.*/<item name="&" type="id"\/>/')"$'\n'
        packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
done
{ echo '<resources>'; printf '%s' "$ids" | sort -u; echo '</resources>'; } > $t/lib-res/values/values.xml
sed 's/${applicationId}/be.milenix.webview/g' src/main/AndroidManifest.xml > $t/manifest/AndroidManifest.xml
# aapt links against Debian's API 29 framework, which has no dataExtractionRules attribute (API 31):
# it gets the manifest without it, while Robolectric reads the whole one.
mkdir -p $t/manifest/aapt
grep -v 'android:dataExtractionRules' $t/manifest/AndroidManifest.xml > $t/manifest/aapt/AndroidManifest.xml
cat > $t/generated-sources/r/be/milenix/webview/BuildConfig.java <<'JAVA'
package be.milenix.webview;

public final class BuildConfig {
    public static final String WEB_APP_URL = "https://milenix.be/";
}
JAVA
aapt package -f -m -J $t/generated-sources/r -M $t/manifest/aapt/AndroidManifest.xml -S src/main/res -S $t/lib-res \
    --auto-add-overlay --extra-packages "${packages#:}" -A src/main/assets -I "$framework" -F $t/app.apk
