/*
 * Concrete PermissionJson plus a Moshi adapter that reads and writes it as a JSON object. Reading
 * collects each known key into a local, skips unknown keys and builds the value at the end, so the
 * constructor's checks on id, type and status decide whether parsing succeeds. Writing emits the
 * fields in a fixed order. The two secret fields travel under the JSON keys
 * deviceVerificationToken and deviceDbuToken rather than their Java names.
 */
package com.nortafen.sdk.residential.key.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.Type;

final class AutoValue_PermissionJson extends $AutoValue_PermissionJson {

  AutoValue_PermissionJson(
      String id,
      String type,
      String status,
      String certificate,
      String name,
      String message,
      String start,
      String end,
      String validFrom,
      String validTo,
      UserJson grantor,
      UserJson grantee,
      String created,
      String expiry,
      String secretBetweenDeviceAndHardwareEncryptedForHardware,
      String secretBetweenDeviceAndHardwareEncryptedForMobileDevice) {
    super(id, type, status, certificate, name, message, start, end, validFrom, validTo, grantor, grantee, created, expiry, secretBetweenDeviceAndHardwareEncryptedForHardware, secretBetweenDeviceAndHardwareEncryptedForMobileDevice);
  }

  public static final class MoshiJsonAdapter extends JsonAdapter<PermissionJson> {

    /**
     * A name's position here is its case number in fromJson's switch, so inserting or reordering a
     * name shifts every case; the last two entries are the JSON keys for the two secret fields.
     */
    private static final String[] NAMES = new String[]{"id", "type", "status", "certificate", "name", "message", "start", "end", "validFrom", "validTo", "grantor", "grantee", "created", "expiry", "deviceVerificationToken", "deviceDbuToken"};
    /**
     * The names are prepared once so selectName can match keys without building a String for each
     * one.
     */
    private static final JsonReader.Options OPTIONS = JsonReader.Options.of(NAMES);

    /**
     * One adapter per field, even where several share a type; each is looked up from Moshi once,
     * in the constructor.
     */
    private final JsonAdapter<String> idAdapter;
    private final JsonAdapter<String> typeAdapter;
    private final JsonAdapter<String> statusAdapter;
    private final JsonAdapter<String> certificateAdapter;
    private final JsonAdapter<String> nameAdapter;
    private final JsonAdapter<String> messageAdapter;
    private final JsonAdapter<String> startAdapter;
    private final JsonAdapter<String> endAdapter;
    private final JsonAdapter<String> validFromAdapter;
    private final JsonAdapter<String> validToAdapter;
    private final JsonAdapter<UserJson> grantorAdapter;
    private final JsonAdapter<UserJson> granteeAdapter;
    private final JsonAdapter<String> createdAdapter;
    private final JsonAdapter<String> expiryAdapter;
    private final JsonAdapter<String> secretBetweenDeviceAndHardwareEncryptedForHardwareAdapter;
    private final JsonAdapter<String> secretBetweenDeviceAndHardwareEncryptedForMobileDeviceAdapter;

    public MoshiJsonAdapter(Moshi moshi) {
      this.idAdapter = adapter(moshi, String.class);
      this.typeAdapter = adapter(moshi, String.class);
      this.statusAdapter = adapter(moshi, String.class);
      this.certificateAdapter = adapter(moshi, String.class);
      this.nameAdapter = adapter(moshi, String.class);
      this.messageAdapter = adapter(moshi, String.class);
      this.startAdapter = adapter(moshi, String.class);
      this.endAdapter = adapter(moshi, String.class);
      this.validFromAdapter = adapter(moshi, String.class);
      this.validToAdapter = adapter(moshi, String.class);
      this.grantorAdapter = adapter(moshi, UserJson.class);
      this.granteeAdapter = adapter(moshi, UserJson.class);
      this.createdAdapter = adapter(moshi, String.class);
      this.expiryAdapter = adapter(moshi, String.class);
      this.secretBetweenDeviceAndHardwareEncryptedForHardwareAdapter = adapter(moshi, String.class);
      this.secretBetweenDeviceAndHardwareEncryptedForMobileDeviceAdapter = adapter(moshi, String.class);
    }

    /**
     * Returns a raw JsonAdapter so the typed fields can be assigned without a cast; Moshi chooses
     * the adapter from the Type.
     */
    private JsonAdapter adapter(Moshi moshi, Type type) {
      return moshi.adapter(type);
    }

    @Override
    public PermissionJson fromJson(JsonReader reader) throws IOException {
      // Throws if the next token isn't the start of an object.
      reader.beginObject();
      // Keys missing from the JSON leave these at null; a key that appears twice keeps its last
      // value.
      String id = null;
      String type = null;
      String status = null;
      String certificate = null;
      String name = null;
      String message = null;
      String start = null;
      String end = null;
      String validFrom = null;
      String validTo = null;
      UserJson grantor = null;
      UserJson grantee = null;
      String created = null;
      String expiry = null;
      String secretBetweenDeviceAndHardwareEncryptedForHardware = null;
      String secretBetweenDeviceAndHardwareEncryptedForMobileDevice = null;
      while (reader.hasNext()) {
        // selectName consumes the key when it matches one of NAMES and returns its index; when
        // there is no match it returns -1 without consuming, which is why the default branch skips
        // the name before the value.
        switch (reader.selectName(OPTIONS)) {
          case 0:
              id = idAdapter.fromJson(reader);
              break;
          case 1:
              type = typeAdapter.fromJson(reader);
              break;
          case 2:
              status = statusAdapter.fromJson(reader);
              break;
          case 3:
              certificate = certificateAdapter.fromJson(reader);
              break;
          case 4:
              name = nameAdapter.fromJson(reader);
              break;
          case 5:
              message = messageAdapter.fromJson(reader);
              break;
          case 6:
              start = startAdapter.fromJson(reader);
              break;
          case 7:
              end = endAdapter.fromJson(reader);
              break;
          case 8:
              validFrom = validFromAdapter.fromJson(reader);
              break;
          case 9:
              validTo = validToAdapter.fromJson(reader);
              break;
          case 10:
              grantor = grantorAdapter.fromJson(reader);
              break;
          case 11:
              grantee = granteeAdapter.fromJson(reader);
              break;
          case 12:
              created = createdAdapter.fromJson(reader);
              break;
          case 13:
              expiry = expiryAdapter.fromJson(reader);
              break;
          // Key deviceVerificationToken is stored in
          // secretBetweenDeviceAndHardwareEncryptedForHardware.
          case 14:
              secretBetweenDeviceAndHardwareEncryptedForHardware = secretBetweenDeviceAndHardwareEncryptedForHardwareAdapter.fromJson(reader);
              break;
          // Key deviceDbuToken is stored in
          // secretBetweenDeviceAndHardwareEncryptedForMobileDevice.
          case 15:
              secretBetweenDeviceAndHardwareEncryptedForMobileDevice = secretBetweenDeviceAndHardwareEncryptedForMobileDeviceAdapter.fromJson(reader);
              break;
          // Unknown keys are dropped together with their whole value, nested objects included, so
          // extra fields in the JSON don't break parsing.
          case -1:
          default:
            reader.skipName();
            reader.skipValue();
        }
      }
      reader.endObject();
      // If id, type or status was absent or null, this constructor throws a NullPointerException
      // and the whole parse fails; for example, {"id":"a","type":"b"} fails with "Null status".
      return new AutoValue_PermissionJson(id, type, status, certificate, name, message, start, end, validFrom, validTo, grantor, grantee, created, expiry, secretBetweenDeviceAndHardwareEncryptedForHardware, secretBetweenDeviceAndHardwareEncryptedForMobileDevice);
    }

    @Override
    public void toJson(JsonWriter writer, PermissionJson object) throws IOException {
      writer.beginObject();
      // There is no null check on object: a null PermissionJson fails at the first accessor call.
      writer.name("id");
      idAdapter.toJson(writer, object.id());
      writer.name("type");
      typeAdapter.toJson(writer, object.type());
      writer.name("status");
      statusAdapter.toJson(writer, object.status());
      writer.name("certificate");
      certificateAdapter.toJson(writer, object.certificate());
      writer.name("name");
      nameAdapter.toJson(writer, object.name());
      writer.name("message");
      messageAdapter.toJson(writer, object.message());
      writer.name("start");
      startAdapter.toJson(writer, object.start());
      writer.name("end");
      endAdapter.toJson(writer, object.end());
      writer.name("validFrom");
      validFromAdapter.toJson(writer, object.validFrom());
      writer.name("validTo");
      validToAdapter.toJson(writer, object.validTo());
      writer.name("grantor");
      grantorAdapter.toJson(writer, object.grantor());
      writer.name("grantee");
      granteeAdapter.toJson(writer, object.grantee());
      writer.name("created");
      createdAdapter.toJson(writer, object.created());
      writer.name("expiry");
      expiryAdapter.toJson(writer, object.expiry());
      // These two keys must match entries 14 and 15 of NAMES, or written data won't read back into
      // the same fields.
      writer.name("deviceVerificationToken");
      secretBetweenDeviceAndHardwareEncryptedForHardwareAdapter.toJson(writer, object.secretBetweenDeviceAndHardwareEncryptedForHardware());
      writer.name("deviceDbuToken");
      secretBetweenDeviceAndHardwareEncryptedForMobileDeviceAdapter.toJson(writer, object.secretBetweenDeviceAndHardwareEncryptedForMobileDevice());
      writer.endObject();
    }
  }
}
