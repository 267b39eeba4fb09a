/*
 * Database cursor for UpcomingBackUpFileInfo entities, created per transaction through the nested
 * Factory that UpcomingBackUpFileInfo_ exposes. It reads ids through the shared id getter. put
 * writes an entity's path, size and backed flag in one native collect call, then stores the
 * assigned id back on the entity.
 */
package com.dallabex;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class UpcomingBackUpFileInfoCursor extends Cursor<UpcomingBackUpFileInfo> {
  private static final UpcomingBackUpFileInfo_.UpcomingBackUpFileInfoIdGetter ID_GETTER = UpcomingBackUpFileInfo_.__ID_GETTER;

  private final static int __ID_filePath = UpcomingBackUpFileInfo_.filePath.id;
  private final static int __ID_fileSize = UpcomingBackUpFileInfo_.fileSize.id;
  private final static int __ID_backedState = UpcomingBackUpFileInfo_.backedState.id;

  @Internal
  static final class Factory implements CursorFactory<UpcomingBackUpFileInfo> {
    @Override
    public Cursor<UpcomingBackUpFileInfo> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
      return new UpcomingBackUpFileInfoCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }

  public UpcomingBackUpFileInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, UpcomingBackUpFileInfo_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(UpcomingBackUpFileInfo entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public final long put(UpcomingBackUpFileInfo entity) {
    String filePath = entity.filePath;
    // A null path gets property id 0, so its string slot is skipped rather than written.
    int __id1 = filePath != null ? __ID_filePath : 0;
    // Unused slots are passed as 0 or null; backedState is stored as 1 for true and 0 for false.
    long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id1, filePath, 0, null, 0, null, 0, null,
        __ID_fileSize, entity.fileSize, __ID_backedState, entity.backedState ? 1L : 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
    // Writing the returned id back means a later put of the same object updates its existing row.
    entity.setId(__assignedId);
    return __assignedId;
  }
}
