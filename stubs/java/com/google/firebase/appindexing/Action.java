/*
 * Stand-in for the app-indexing service's Action, which no package registry here serves. It keeps
 * only what AppIndexing builds: a name, a description, a url and the upload flag.
 */
package com.google.firebase.appindexing;

public class Action {
    final String name;
    final String description;
    final String url;
    final boolean upload;

    private Action(Builder builder) {
        name = builder.name;
        description = builder.description;
        url = builder.url;
        upload = builder.metadata == null || builder.metadata.upload;
    }

    @Override
    public String toString() {
        return name + " " + description + " " + url + " upload=" + upload;
    }

    public static class Builder {
        private final String name;
        private String description;
        private String url;
        private Metadata.Builder metadata;

        public Builder(String name) {
            this.name = name;
        }

        public Builder setObject(String description, String url) {
            this.description = description;
            this.url = url;
            return this;
        }

        public Builder setMetadata(Metadata.Builder metadata) {
            this.metadata = metadata;
            return this;
        }

        public Action build() {
            return new Action(this);
        }
    }

    public static class Metadata {
        public static class Builder {
            private boolean upload = true;

            public Builder setUpload(boolean upload) {
                this.upload = upload;
                return this;
            }
        }
    }
}
