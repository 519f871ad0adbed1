# Maven hands each resolved AAR here: its classes go to target/classes, its resources into target/app.apk.
set -e
t=target/aar
rm -rf $t; mkdir -p $t/gen
S=; P=; i=0
for a; do
  i=$((i+1)); d=$t/$i; unzip -qo "$a" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes
  [ -d $d/res ] || continue
  S="$S -S $d/res"; P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
sed -i 's/<id name=/<item type="id" name=/g' $t/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F target/app.apk --extra-packages ${P#:}
javac -d target/classes $(find $t/gen -name R.java)
