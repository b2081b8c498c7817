// Stand-in for the PhotoSelector library: one photo (its file path and whether it is checked); Serializable
// so lists of it travel in intent extras.
package com.photoselector.model;

import java.io.Serializable;

public class PhotoModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_strOriginalPath;
	private boolean m_bChecked;

	public String getOriginalPath() {
		return m_strOriginalPath;
	}

	public void setOriginalPath(String originalPath) {
		m_strOriginalPath = originalPath;
	}

	public boolean isChecked() {
		return m_bChecked;
	}

	public void setChecked(boolean bChecked) {
		m_bChecked = bChecked;
	}
}
