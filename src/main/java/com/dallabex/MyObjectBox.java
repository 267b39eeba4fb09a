package com.dallabex;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

/**
 * AppLogInfo: debug data
   ClassName: in which class;
   FunctionName: in which function;
   Description: current state;
   DateStr: current time when recording;
   AppVersion: the version of the installed APP.
 *
 * ComputerInfo: bounded computers
   ComputerID: ID of the computer
   ComputerName: name of the computer
   AutoConnectAddressPort: the autoconnect address and port number of computer
   BackupAddressPort: backup address and port number of computer
   AutoConnect: automatically connect the computer or not
   AutoTransfer: automatically backup from phone to the bounded computer

 * ConnectedInfo:
   AndroidID: the system ID of the phone
   ConnectedPCID: the computerID of bounded computer

 * UpcomingBackUpFileInfo: files in the upcoming backup list
   FilePath: file path in the phone
   FileSize: current file size
   BackedState: whether the file has been backed up
 *
 * BackedUpFileInfo: backup complete file Info
   FilePath: file path in the phone
   FileSize: current file size
   In addition we use FileSize as the @index

 */

public class MyObjectBox {
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(AppLogInfo_.__INSTANCE);
        builder.entity(BackedUpFileInfo_.__INSTANCE);
        builder.entity(ComputerInfo_.__INSTANCE);
        builder.entity(ConnectedInfo_.__INSTANCE);
        builder.entity(UpcomingBackUpFileInfo_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.lastEntityId(5, 3120930646409245722L);
        modelBuilder.lastIndexId(1, 6568435287598250897L);
        modelBuilder.lastRelationId(0, 0L);

        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("AppLogInfo");
        entityBuilder.id(5, 3120930646409245722L).lastPropertyId(6, 3447542027781147245L);
        entityBuilder.property("id", PropertyType.Long).id(1, 3943704977529642083L).flags(PropertyFlags.ID);
        entityBuilder.property("className", PropertyType.String).id(2, 906633554975341723L);
        entityBuilder.property("functionName", PropertyType.String).id(3, 5279857534576053416L);
        entityBuilder.property("description", PropertyType.String).id(4, 6450937644686025737L);
        entityBuilder.property("dateStr", PropertyType.String).id(5, 217137234027128227L);
        entityBuilder.property("appVersion", PropertyType.String).id(6, 3447542027781147245L);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("BackedUpFileInfo");
        entityBuilder.id(3, 8221804625408881872L).lastPropertyId(3, 7441305331165552122L);
        entityBuilder.property("id", PropertyType.Long).id(1, 9202597476868347029L).flags(PropertyFlags.ID);
        entityBuilder.property("filePath", PropertyType.String).id(2, 4503008102730713431L);
        entityBuilder.property("fileSize", PropertyType.Long).id(3, 7441305331165552122L).flags(PropertyFlags.NOT_NULL | PropertyFlags.INDEXED).indexId(1, 6568435287598250897L);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("ComputerInfo");
        entityBuilder.id(1, 6333602187879035052L).lastPropertyId(8, 4591887053119803075L);
        entityBuilder.property("id", PropertyType.Long).id(1, 8582303490140212868L).flags(PropertyFlags.ID);
        entityBuilder.property("computerID", PropertyType.String).id(2, 5339058693722185101L);
        entityBuilder.property("computerName", PropertyType.String).id(6, 5241781037901498802L);
        entityBuilder.property("autoConnectAddressPort", PropertyType.String).id(7, 5010119007980662L);
        entityBuilder.property("backupAddressPort", PropertyType.String).id(8, 4591887053119803075L);
        entityBuilder.property("autoConnect", PropertyType.Bool).id(4, 3508126458207110777L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("autoTransfer", PropertyType.Bool).id(5, 7210603917730500055L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("ConnectedInfo");
        entityBuilder.id(2, 2616603467945134780L).lastPropertyId(3, 6564211194996143695L);
        entityBuilder.property("id", PropertyType.Long).id(1, 7733907971045608881L).flags(PropertyFlags.ID);
        entityBuilder.property("androidID", PropertyType.String).id(2, 5608348687030337891L);
        entityBuilder.property("connectedPCID", PropertyType.String).id(3, 6564211194996143695L);
        entityBuilder.entityDone();

        entityBuilder = modelBuilder.entity("UpcomingBackUpFileInfo");
        entityBuilder.id(4, 6182252899055897787L).lastPropertyId(4, 8720920964011973169L);
        entityBuilder.property("id", PropertyType.Long).id(1, 3065419926697640930L).flags(PropertyFlags.ID);
        entityBuilder.property("filePath", PropertyType.String).id(2, 1496271363560264281L);
        entityBuilder.property("fileSize", PropertyType.Long).id(3, 6550266022257087752L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("backedState", PropertyType.Bool).id(4, 8720920964011973169L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();
        return modelBuilder.build();
    }
}
