/*
 * Finds a QR code entity by module path, fetches one record as a table by module type and id, and
 * builds a quick-look table for the listed modules.
 */
package com.zaldator.erp.root.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;

import java.util.List;

public interface QrCodeLocal {

  SqlEntity getQrCode(String modulePath);

  SqlTable searchDataById(String moduleType, Long id);

  SqlTable getQuickLookTable(List<String> moduleArray);
}
