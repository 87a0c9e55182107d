/*
 * Faces event that carries, for its source component, the FileInfo records of the uploaded files.
 */
package com.zaldator.ui.event;

import com.zaldator.ui.config.FileInfo;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

/**
 * Files were uploaded through a component.
 */
public class FileUploadEvent extends FacesEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The array is kept as given and returned as is, so changes made to it later show through.
     */
    private final FileInfo[] files;

    public FileUploadEvent(UIComponent component, FileInfo[] files) {
        super(component);
        this.files = files;
    }

    public FileInfo[] getFiles() {
        return files;
    }

    @Override
    public boolean isAppropriateListener(FacesListener listener) {
        // No listener accepts this event, so the default broadcast calls none.
        return false;
    }

    @Override
    public void processListener(FacesListener listener) {
    }
}
