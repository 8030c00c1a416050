package com.qihoo.antispam.file;

import java.io.File;

public class FileWrapper {
    public File file;

    public FileWrapper(String path) {
        if (path != null) {
            this.file = new File(path);
        }
    }

    public FileWrapper(File file) {
        this.file = file;
    }

    public boolean exists() {
        return this.file == null ? false : this.file.exists();
    }

    public String getPath() {
        return this.file == null ? null : this.file.getPath();
    }
}
