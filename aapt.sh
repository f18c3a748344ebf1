# Makes R and target/res.apk from all resources.
set -e
mkdir -p target/aar-x target/generated-sources/r
res="-S src/main/res"
for a in target/aar/*.aar; do
    d=target/aar-x/$(basename $a .aar)
    unzip -qo $a -d $d
    unzip -qo $d/classes.jar -d target/classes
    if [ -d $d/res ]; then
        find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/"@id\//"@+id\//g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        res="$res -S $d/res"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk $res \
    --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aar-x/*/AndroidManifest.xml | paste -sd:) \
    -J target/generated-sources/r -F target/res.apk
javac -d target/classes $(find target/generated-sources/r -name R.java)
