// Stand-in for io.realm.RealmConfiguration (Realm Java): names the file a Realm lives in, inside the
// files directory of the Context given to Realm.init.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    private final String path;
    private final long schemaVersion;

    private RealmConfiguration(String path, long schemaVersion) {
        this.path = path;
        this.schemaVersion = schemaVersion;
    }

    public String getPath() {
        return path;
    }

    public static class Builder {
        private final File directory;
        private String fileName = "default.realm";
        private long schemaVersion;

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            directory = Realm.applicationContext.getFilesDir();
        }

        /**
         * Any name is kept here, even null or empty; Realm's builder throws
         * IllegalArgumentException for those.
         */
        public Builder name(String filename) {
            fileName = filename;
            return this;
        }

        /**
         * A negative version is kept here, where Realm throws IllegalArgumentException.
         */
        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, fileName).getAbsolutePath(), schemaVersion);
        }
    }
}
