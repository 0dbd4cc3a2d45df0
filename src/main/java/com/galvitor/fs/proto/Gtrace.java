/*
 * Encodes and decodes three protocol-buffer lite messages and two enums: a request carrying a
 * request-type enum, three text fields and an unsigned size; a detail record of two text fields;
 * and a response carrying a status, a text field, a repeated text list, a repeated list of detail
 * records, a raw byte payload and a size. Each message is immutable once built and is made in one
 * of two ways: a Builder collects values and buildPartial copies them into a new instance, or the
 * static PARSER reads wire bytes through a private stream constructor. Every message tracks which
 * optional fields were set in a private bit mask, and only those fields are written back out. Text
 * fields hold either a String or a ByteString and convert lazily between the two, caching the
 * result. Serialized size is computed once and cached, and writeTo relies on that cache being
 * filled before any bytes are emitted.
 */
package com.galvitor.fs.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.UnmodifiableLazyStringList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder for the nested message, builder, enum and accessor-interface types; the private
 * constructor keeps it from being instantiated, so it carries no state of its own.
 */
public final class Gtrace {
  private Gtrace() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  
  /**
   * Protobuf enum {@code GTraceProg}
   */
  public enum GTraceProg
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>GTraceProc = 1;</code>
     */
    GTraceProc(0, 1),
    /**
     * The only constant carries wire number 1 and ordinal 0; the wire number, not the ordinal, is
     * what getNumber returns and what goes into encoded messages.
     */
    ;
    
    /**
     * <code>GTraceProc = 1;</code>
     */
    public static final int GTraceProc_VALUE = 1;
    
    
    @Override
    public final int getNumber() { return value; }
    
    /**
     * Maps a wire number back to a constant: 1 yields GTraceProc, while any other number, such as
     * 0 or 2, yields null, so callers must check for null before using the result.
     */
    public static GTraceProg valueOf(int value) {
      switch (value) {
        case 1: return GTraceProc;
        default: return null;
      }
    }
    
    public static com.google.protobuf.Internal.EnumLiteMap<GTraceProg>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Lookup object for the protobuf runtime to resolve wire numbers; it simply forwards to
     * valueOf, so its results, including null for unknown numbers, match that method exactly.
     */
    private static com.google.protobuf.Internal.EnumLiteMap<GTraceProg>
        internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<GTraceProg>() {
            @Override
            public GTraceProg findValueByNumber(int number) {
              return GTraceProg.valueOf(number);
            }
          };
    
    private final int value;
    
    /**
     * Only the wire number is kept; it backs getNumber and the value encoded into messages.
     */
    private GTraceProg(int index, int value) {
      this.value = value;
    }
  }
  
  /**
   * Protobuf enum {@code GTraceRequestType}
   */
  public enum GTraceRequestType
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>dump = 1;</code>
     */
    dump(0, 1),
    /**
     * <code>setMode = 2;</code>
     */
    setMode(1, 2),
    /**
     * <code>setSize = 3;</code>
     */
    setSize(2, 3),
    /**
     * <code>setLevel = 4;</code>
     */
    setLevel(3, 4),
    /**
     * <code>reset = 5;</code>
     */
    reset(4, 5),
    /**
     * <code>info = 6;</code>
     */
    info(5, 6),
    /**
     * <code>print = 7;</code>
     */
    print(6, 7),
    ;
    
    /**
     * <code>dump = 1;</code>
     */
    public static final int dump_VALUE = 1;
    /**
     * <code>setMode = 2;</code>
     */
    public static final int setMode_VALUE = 2;
    /**
     * <code>setSize = 3;</code>
     */
    public static final int setSize_VALUE = 3;
    /**
     * <code>setLevel = 4;</code>
     */
    public static final int setLevel_VALUE = 4;
    /**
     * <code>reset = 5;</code>
     */
    public static final int reset_VALUE = 5;
    /**
     * <code>info = 6;</code>
     */
    public static final int info_VALUE = 6;
    /**
     * <code>print = 7;</code>
     */
    public static final int print_VALUE = 7;
    
    
    @Override
    public final int getNumber() { return value; }
    
    /**
     * Maps wire numbers 1 through 7 to the seven request types, in declaration order; any number
     * outside that range, for example 0 or 8, returns null, which the request parser treats as an
     * unrecognized value and drops.
     */
    public static GTraceRequestType valueOf(int value) {
      switch (value) {
        case 1: return dump;
        case 2: return setMode;
        case 3: return setSize;
        case 4: return setLevel;
        case 5: return reset;
        case 6: return info;
        case 7: return print;
        default: return null;
      }
    }
    
    public static com.google.protobuf.Internal.EnumLiteMap<GTraceRequestType>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Runtime lookup table by wire number; it delegates to valueOf, so an unknown number returns
     * null here as well.
     */
    private static com.google.protobuf.Internal.EnumLiteMap<GTraceRequestType>
        internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<GTraceRequestType>() {
            @Override
            public GTraceRequestType findValueByNumber(int number) {
              return GTraceRequestType.valueOf(number);
            }
          };
    
    private final int value;
    
    private GTraceRequestType(int index, int value) {
      this.value = value;
    }
  }
  
  /**
   * Protobuf type {@code GTraceRequest}
   */
  public static final class GTraceRequest extends
          GeneratedMessageLite implements GTraceRequestOrBuilder {
    // Use GTraceRequest.newBuilder() to construct.
    private GTraceRequest(GeneratedMessageLite.Builder builder) {
      // Used only by Builder.buildPartial, which sets every field and the presence mask on the new
      // instance right after this call returns.
      super(builder);
      
    }
    
    /**
     * Leaves all fields null; only the static initializer uses it, and it must call initFields
     * immediately so the shared default instance never exposes null field values.
     */
    private GTraceRequest(boolean noInit) {
    }
    
    private static final GTraceRequest defaultInstance;
    
    public static GTraceRequest getDefaultInstance() {
      return defaultInstance;
    }
    
    public GTraceRequest getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    static {
      // Construction and initFields must run in this order before any code asks for the default
      // instance; builders compare against it by identity and clear* methods copy its empty
      // values.
      defaultInstance = new GTraceRequest(true);
      defaultInstance.initFields();
    }

    /**
     * Parses one request from a stream. initFields runs first so any field missing from the input
     * keeps its default, such as the dump type or an empty string, while its presence bit stays
     * clear. The loop reads tags until end of input or an end-group tag, and a field repeated on
     * the wire simply overwrites the earlier value.
     */
    private GTraceRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      initFields();
      int mutable_bitField0_ = 0;
      try {
        boolean done = false;
        while (!done) {
          // A tag packs the field number and wire type as number times 8 plus type, so 8 is field
          // 1 as a varint and 18 is field 2 as length-delimited bytes.
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 once the input is exhausted, which ends the message normally.
            case 0:
              done = true;
              break;
            default: {
              // Fields with numbers this message does not know are skipped; parseUnknownField
              // returns false only on an end-group tag, which also ends this message.
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 8 is field 1 with varint wire type. A number that valueOf does not recognize,
            // for example 9, is read and then discarded: reqType_ keeps its default and hasReqType
            // stays false.
            case 8: {
              int rawValue = input.readEnum();
              GTraceRequestType value = GTraceRequestType.valueOf(rawValue);
              if (value != null) {
                bitField0_ |= 1;
                reqType_ = value;
              }
              break;
            }
            // Tag 18 is field 2, length-delimited. The raw bytes are stored without decoding;
            // getModule turns them into text only when first asked.
            case 18: {
              bitField0_ |= 2;
              module_ = input.readBytes();
              break;
            }
            // Tags 26 and 34 are fields 3 and 4, both length-delimited, stored as raw bytes the
            // same way and decoded lazily.
            case 26: {
              bitField0_ |= 4;
              level_ = input.readBytes();
              break;
            }
            case 34: {
              bitField0_ |= 8;
              mode_ = input.readBytes();
              break;
            }
            // Tag 40 is field 5 as an unsigned varint; values above 2147483647 wrap into negative
            // Java ints, so a wire value of 4294967295 reads back as -1.
            case 40: {
              bitField0_ |= 16;
              size_ = input.readUInt32();
              break;
            }
          }
        }
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // Attaches the partly filled message to the exception, so a caller such as
        // Builder.mergeFrom can keep the fields read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Any other I/O failure is rethrown as a protocol exception carrying the same partial
        // message, so callers only ever see one exception type.
        throw new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on both success and failure, so the message is finalized even when it escapes
        // through an exception.
        this.makeExtensionsImmutable();
      }
    }
    
    /**
     * One shared parser instance; every static parseFrom and parseDelimitedFrom overload, as well
     * as Builder.mergeFrom, goes through it, and each parse ends in the private stream
     * constructor.
     */
    public static com.google.protobuf.Parser<GTraceRequest> PARSER = new com.google.protobuf.AbstractParser<GTraceRequest>() {
      public GTraceRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return new GTraceRequest(input, extensionRegistry);
      }
    };

    @Override
    public com.google.protobuf.Parser<GTraceRequest> getParserForType() {
      return PARSER;
    }
    
    /**
     * Presence mask: bit 1 is reqType, 2 is module, 4 is level, 8 is mode and 16 is size. A field
     * counts as present once it has been read or set, even when its value equals the default.
     */
    private int bitField0_;
    public static final int REQTYPE_FIELD_NUMBER = 1;
    private GTraceRequestType reqType_;
    public boolean hasReqType() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Returns dump when the field was never set, so hasReqType is the only way to tell an absent
     * type from an explicit dump.
     */
    public GTraceRequestType getReqType() {
      return reqType_;
    }
    
    public static final int MODULE_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString; after parsing it starts as bytes, and the two
     * accessors below swap it to whichever form was last requested.
     */
    private Object module_;
    public boolean hasModule() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * Decodes the bytes as UTF-8 and caches the String only when the bytes are valid UTF-8.
     * Invalid input stays stored as bytes, so getModuleBytes and writeTo still return and send
     * exactly what was received.
     */
    public String getModule() {
      Object ref = module_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          module_ = s;
        }
        return s;
      }
    }
    /**
     * Encodes a String to UTF-8 and caches the result, so later calls and the serializer reuse the
     * same ByteString without encoding again.
     */
    public ByteString getModuleBytes() {
      Object ref = module_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        module_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    public static final int LEVEL_FIELD_NUMBER = 3;
    private Object level_;
    public boolean hasLevel() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * Same lazy String and ByteString handling as getModule, applied to the level field.
     */
    public String getLevel() {
      Object ref = level_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          level_ = s;
        }
        return s;
      }
    }
    public ByteString getLevelBytes() {
      Object ref = level_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        level_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    public static final int MODE_FIELD_NUMBER = 4;
    private Object mode_;
    public boolean hasMode() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * Same lazy conversion again for the mode field; invalid UTF-8 is never cached as text.
     */
    public String getMode() {
      Object ref = mode_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          mode_ = s;
        }
        return s;
      }
    }
    public ByteString getModeBytes() {
      Object ref = mode_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        mode_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    public static final int SIZE_FIELD_NUMBER = 5;
    private int size_;
    public boolean hasSize() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * Returns 0 when unset; since the field travels as uint32, callers that need the full unsigned
     * range must widen it themselves, for example with Integer.toUnsignedLong.
     */
    public int getSize() {
      return size_;
    }
    
    /**
     * Defaults for every field: dump type, empty strings and size 0. It is used by both the
     * default instance and the parse constructor, and the presence bits are left untouched.
     */
    private void initFields() {
      reqType_ = GTraceRequestType.dump;
      module_ = "";
      level_ = "";
      mode_ = "";
      size_ = 0;
    }
    /**
     * -1 means not yet computed, 1 means initialized. With no required fields the answer is always
     * true, and it is cached after the first call.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Calls getSerializedSize first so the size cache is filled before any bytes go out. It then
     * writes only fields whose presence bit is set, in field-number order, so a default-valued
     * field that was never set adds nothing to the output.
     */
    public void writeTo(CodedOutputStream output)
            throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeEnum(1, reqType_.getNumber());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getModuleBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getLevelBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getModeBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeUInt32(5, size_);
      }
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * The cached value stays valid forever because the message never changes after construction.
     * Example: reqType setMode (wire 2) plus module "fs" costs 1 tag + 1 varint = 2 bytes, plus 1
     * tag + 1 length + 2 text = 4 bytes, so the total is 6.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
      
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
                .computeEnumSize(1, reqType_.getNumber());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
                .computeBytesSize(2, getModuleBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
                .computeBytesSize(3, getLevelBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
                .computeBytesSize(4, getModeBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream
                .computeUInt32Size(5, size_);
      }
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace() throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    /**
     * Each parseFrom overload hands its input to PARSER, which runs the stream constructor and
     * then checks isInitialized; that check always passes for this message.
     */
    public static GTraceRequest parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    
    public static GTraceRequest parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static GTraceRequest parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    
    public static GTraceRequest parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static GTraceRequest parseFrom(InputStream input)
            throws IOException {
      return PARSER.parseFrom(input);
    }
    
    public static GTraceRequest parseFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    /**
     * Reads a varint length prefix first and then parses exactly that many bytes, so several
     * requests can be read one after another from a single stream.
     */
    public static GTraceRequest parseDelimitedFrom(InputStream input)
            throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    
    public static GTraceRequest parseDelimitedFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    
    public static GTraceRequest parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws IOException {
      return PARSER.parseFrom(input);
    }
    
    public static GTraceRequest parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    public static Builder newBuilder() {
      return Builder.create();
    }
    
    public Builder newBuilderForType() {
      return newBuilder();
    }
    
    /**
     * Starts a fresh builder and copies in only the fields that are marked present in prototype,
     * so the presence bits carry over unchanged.
     */
    public static Builder newBuilder(GTraceRequest prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    
    public Builder toBuilder() {
      return newBuilder(this);
    }
    
    /**
     * Protobuf type {@code GTraceRequest}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<GTraceRequest, Builder> implements GTraceRequestOrBuilder {
      // Construct using com.galvitor.fs.proto.Gtrace.GTraceRequest.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
      }
      
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets each field to the same default as initFields and clears its presence bit, leaving
       * the builder equivalent to a new one.
       */
      public Builder clear() {
        super.clear();
        reqType_ = GTraceRequestType.dump;
        bitField0_ = (bitField0_ & ~0x00000001);
        module_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        level_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        mode_ = "";
        bitField0_ = (bitField0_ & ~0x00000008);
        size_ = 0;
        bitField0_ = (bitField0_ & ~0x00000010);
        return this;
      }
      
      /**
       * Snapshots the current state with buildPartial and merges it into a new builder; fields not
       * marked present are not carried into the clone.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public GTraceRequest getDefaultInstanceForType() {
        return GTraceRequest.getDefaultInstance();
      }
      
      /**
       * Since isInitialized always returns true here, the exception branch is never taken and
       * build behaves the same as buildPartial.
       */
      public GTraceRequest build() {
        GTraceRequest result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies every value whether or not it is marked present and copies each presence bit one
       * for one. String and ByteString values are immutable, so sharing them with the built
       * message is harmless.
       */
      public GTraceRequest buildPartial() {
        GTraceRequest result = new GTraceRequest(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.reqType_ = reqType_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.module_ = module_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.level_ = level_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.mode_ = mode_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.size_ = size_;
        result.bitField0_ = to_bitField0_;
        return result;
      }
      
      /**
       * The identity check skips the empty default instance at no cost. After that, only fields
       * present in other overwrite this builder; text fields copy the stored object as it is,
       * without decoding bytes to text.
       */
      public Builder mergeFrom(GTraceRequest other) {
        if (other == GTraceRequest.getDefaultInstance()) return this;
        if (other.hasReqType()) {
          setReqType(other.getReqType());
        }
        if (other.hasModule()) {
          bitField0_ |= 0x00000002;
          module_ = other.module_;
        }
        if (other.hasLevel()) {
          bitField0_ |= 0x00000004;
          level_ = other.level_;
        }
        if (other.hasMode()) {
          bitField0_ |= 0x00000008;
          mode_ = other.mode_;
        }
        if (other.hasSize()) {
          setSize(other.getSize());
        }
        return this;
      }
      
      public final boolean isInitialized() {
        return true;
      }
      
      /**
       * If parsing fails partway, the finally block still merges whatever was read before the
       * exception is rethrown, so the builder keeps those fields.
       */
      public Builder mergeFrom(
              com.google.protobuf.CodedInputStream input,
              com.google.protobuf.ExtensionRegistryLite extensionRegistry)
              throws IOException {
        GTraceRequest parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          parsedMessage = (GTraceRequest) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      
      /**
       * Same bit layout as the message's presence mask, so buildPartial can copy it bit for bit.
       */
      private int bitField0_;
      
      private GTraceRequestType reqType_ = GTraceRequestType.dump;
      public boolean hasReqType() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public GTraceRequestType getReqType() {
        return reqType_;
      }
      /**
       * Null is rejected with an exception; any other value marks the field present, including
       * dump, which matches the default.
       */
      public Builder setReqType(GTraceRequestType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        reqType_ = value;
        
        return this;
      }
      public Builder clearReqType() {
        bitField0_ = (bitField0_ & ~0x00000001);
        reqType_ = GTraceRequestType.dump;
        
        return this;
      }
      
      private Object module_ = "";
      public boolean hasModule() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * Unlike the message accessor, this always caches the decoded String, even for invalid
       * UTF-8. Decoding replaces bad byte sequences, so after this call getModuleBytes returns the
       * re-encoded text rather than the original bytes.
       */
      public String getModule() {
        Object ref = module_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
                  .toStringUtf8();
          module_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
      getModuleBytes() {
        Object ref = module_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          module_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setModule(
              String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        module_ = value;
        
        return this;
      }
      /**
       * Takes the empty string from the default instance and clears the presence bit, so writeTo
       * will leave the field out.
       */
      public Builder clearModule() {
        bitField0_ = (bitField0_ & ~0x00000002);
        module_ = getDefaultInstance().getModule();

        return this;
      }
      /**
       * Stores the bytes unchanged with no UTF-8 check; they are decoded only if a getter asks for
       * text.
       */
      public Builder setModuleBytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        module_ = value;
        
        return this;
      }
      
      private Object level_ = "";
      public boolean hasLevel() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * Same eager caching as the builder's getModule, for the level field.
       */
      public String getLevel() {
        Object ref = level_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
                  .toStringUtf8();
          level_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
      getLevelBytes() {
        Object ref = level_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          level_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setLevel(
              String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        level_ = value;
        
        return this;
      }
      public Builder clearLevel() {
        bitField0_ = (bitField0_ & ~0x00000004);
        level_ = getDefaultInstance().getLevel();

        return this;
      }
      public Builder setLevelBytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000004;
        level_ = value;
        
        return this;
      }
      
      private Object mode_ = "";
      public boolean hasMode() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      /**
       * Same eager caching for the mode field; any bytes set through setModeBytes are decoded on
       * first call.
       */
      public String getMode() {
        Object ref = mode_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
                  .toStringUtf8();
          mode_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
      getModeBytes() {
        Object ref = mode_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          mode_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setMode(
              String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000008;
        mode_ = value;
        
        return this;
      }
      public Builder clearMode() {
        bitField0_ = (bitField0_ & ~0x00000008);
        mode_ = getDefaultInstance().getMode();

        return this;
      }
      public Builder setModeBytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000008;
        mode_ = value;
        
        return this;
      }
      
      private int size_;
      public boolean hasSize() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public int getSize() {
        return size_;
      }
      /**
       * Accepts any int. On the wire the value is uint32, so a negative int such as -1 is sent as
       * 4294967295 and takes five varint bytes.
       */
      public Builder setSize(int value) {
        bitField0_ |= 0x00000010;
        size_ = value;
        
        return this;
      }
      public Builder clearSize() {
        bitField0_ = (bitField0_ & ~0x00000010);
        size_ = 0;

        return this;
      }
    }
  }
  
  /**
   * Read-only view that both GTraceRequest and its Builder implement, so code that only reads
   * fields can take either form.
   */
  public interface GTraceRequestOrBuilder
          extends com.google.protobuf.MessageLiteOrBuilder {
    
    boolean hasReqType();
    GTraceRequestType getReqType();
    
    boolean hasModule();
    String getModule();
    ByteString
    getModuleBytes();
    
    boolean hasLevel();
    String getLevel();
    ByteString
    getLevelBytes();
    
    boolean hasMode();
    String getMode();
    ByteString
    getModeBytes();
    
    boolean hasSize();
    int getSize();
  }
  
  /**
   * Protobuf type {@code ModuleDetail}
   */
  public static final class ModuleDetail extends
          com.google.protobuf.GeneratedMessageLite implements ModuleDetailOrBuilder {
    // Use ModuleDetail.newBuilder() to construct.
    private ModuleDetail(com.google.protobuf.GeneratedMessageLite.Builder builder) {
      super(builder);
      
    }
    
    /**
     * Only the static initializer uses this; initFields must follow it so the default instance has
     * empty strings rather than nulls.
     */
    private ModuleDetail(boolean noInit) {
    }
    
    private static final ModuleDetail defaultInstance;
    
    public static ModuleDetail getDefaultInstance() {
      return defaultInstance;
    }
    
    public ModuleDetail getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    static {
      // Sets up the shared empty record that builders check against by identity and that clearName
      // and clearLevel copy their defaults from.
      defaultInstance = new ModuleDetail(true);
      defaultInstance.initFields();
    }

    /**
     * Parses one detail record. initFields gives both text fields an empty default, and the loop
     * runs until readTag returns 0 or an end-group tag stops parseUnknownField.
     */
    private ModuleDetail(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      initFields();
      int mutable_bitField0_ = 0;
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 10 is field 1 (1 times 8 plus wire type 2, length-delimited); the bytes are kept
            // raw until getName decodes them.
            case 10: {
              bitField0_ |= 1;
              name_ = input.readBytes();
              break;
            }
            // Tag 18 is field 2, also length-delimited, handled the same way as the name.
            case 18: {
              bitField0_ |= 2;
              level_ = input.readBytes();
              break;
            }
          }
        }
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // The partly filled record rides along on the exception; a response being parsed around
        // this record receives the failure too.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        throw new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
      } finally {
        this.makeExtensionsImmutable();
      }
    }
    
    public static com.google.protobuf.Parser<ModuleDetail> PARSER = new com.google.protobuf.AbstractParser<ModuleDetail>() {
      public ModuleDetail parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return new ModuleDetail(input, extensionRegistry);
      }
    };

    @Override
    public com.google.protobuf.Parser<ModuleDetail> getParserForType() {
      return PARSER;
    }
    
    /**
     * Presence mask: bit 1 is name and bit 2 is level.
     */
    private int bitField0_;
    public static final int NAME_FIELD_NUMBER = 1;
    private Object name_;
    public boolean hasName() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * Caches the decoded text only when the bytes are valid UTF-8, so malformed input is re-sent
     * exactly as received.
     */
    public String getName() {
      Object ref = name_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          name_ = s;
        }
        return s;
      }
    }
    public ByteString getNameBytes() {
      Object ref = name_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        name_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    public static final int LEVEL_FIELD_NUMBER = 2;
    private Object level_;
    public boolean hasLevel() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public String getLevel() {
      Object ref = level_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          level_ = s;
        }
        return s;
      }
    }
    public ByteString getLevelBytes() {
      Object ref = level_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        level_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    /**
     * Both fields default to the empty string; presence bits stay clear, so an untouched record
     * encodes to zero bytes.
     */
    private void initFields() {
      name_ = "";
      level_ = "";
    }
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Fills the size cache first, then writes name and level in that order, each only when its
     * presence bit is set.
     */
    public void writeTo(CodedOutputStream output)
            throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getLevelBytes());
      }
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: name "io" and level "debug" give 1+1+2 = 4 bytes plus 1+1+5 = 7 bytes, 11 in total.
     * A response that embeds this record adds its own tag and length prefix around these 11 bytes.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
      
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
                .computeBytesSize(1, getNameBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
                .computeBytesSize(2, getLevelBytes());
      }
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace() throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    public static ModuleDetail parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    
    public static ModuleDetail parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static ModuleDetail parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    
    public static ModuleDetail parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static ModuleDetail parseFrom(InputStream input)
            throws IOException {
      return PARSER.parseFrom(input);
    }
    
    public static ModuleDetail parseFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    /**
     * Reads a varint length prefix first, so several records can be read in sequence from one
     * stream.
     */
    public static ModuleDetail parseDelimitedFrom(InputStream input)
            throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    
    public static ModuleDetail parseDelimitedFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    
    public static ModuleDetail parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws IOException {
      return PARSER.parseFrom(input);
    }
    
    public static ModuleDetail parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    public static Builder newBuilder() {
      return Builder.create();
    }
    
    public Builder newBuilderForType() {
      return newBuilder();
    }
    
    /**
     * Copies only the fields present in prototype into a new builder.
     */
    public static Builder newBuilder(ModuleDetail prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    
    public Builder toBuilder() {
      return newBuilder(this);
    }
    
    /**
     * Protobuf type {@code ModuleDetail}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<ModuleDetail, Builder> implements ModuleDetailOrBuilder {
      // Construct using com.galvitor.fs.proto.Gtrace.ModuleDetail.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
      }
      
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets name and level to empty strings and clears both presence bits.
       */
      public Builder clear() {
        super.clear();
        name_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        level_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }
      
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public ModuleDetail getDefaultInstanceForType() {
        return ModuleDetail.getDefaultInstance();
      }
      
      public ModuleDetail build() {
        ModuleDetail result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies both values and both presence bits directly; the built record shares the stored
       * String or ByteString objects with the builder.
       */
      public ModuleDetail buildPartial() {
        ModuleDetail result = new ModuleDetail(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.name_ = name_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.level_ = level_;
        result.bitField0_ = to_bitField0_;
        return result;
      }
      
      /**
       * Skips the default instance by identity; otherwise only present fields overwrite this
       * builder, copied in their stored form.
       */
      public Builder mergeFrom(ModuleDetail other) {
        if (other == ModuleDetail.getDefaultInstance()) return this;
        if (other.hasName()) {
          bitField0_ |= 0x00000001;
          name_ = other.name_;
        }
        if (other.hasLevel()) {
          bitField0_ |= 0x00000002;
          level_ = other.level_;
        }
        return this;
      }
      
      public final boolean isInitialized() {
        return true;
      }
      
      /**
       * Merges the partial record read before a failure, then rethrows the exception.
       */
      public Builder mergeFrom(
              com.google.protobuf.CodedInputStream input,
              com.google.protobuf.ExtensionRegistryLite extensionRegistry)
              throws IOException {
        ModuleDetail parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          parsedMessage = (ModuleDetail) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      
      private int bitField0_;
      
      private Object name_ = "";
      public boolean hasName() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Always caches the decoded String, including for invalid UTF-8 input, after which
       * getNameBytes re-encodes the replacement characters.
       */
      public String getName() {
        Object ref = name_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
                  .toStringUtf8();
          name_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
      getNameBytes() {
        Object ref = name_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          name_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setName(
              String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        name_ = value;
        
        return this;
      }
      public Builder clearName() {
        bitField0_ = (bitField0_ & ~0x00000001);
        name_ = getDefaultInstance().getName();

        return this;
      }
      /**
       * Stores bytes without checking UTF-8 and marks the name present.
       */
      public Builder setNameBytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        name_ = value;
        
        return this;
      }
      
      private Object level_ = "";
      public boolean hasLevel() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * Same eager decoding and caching as getName, for the level text.
       */
      public String getLevel() {
        Object ref = level_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
                  .toStringUtf8();
          level_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
      getLevelBytes() {
        Object ref = level_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          level_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setLevel(
              String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        level_ = value;
        
        return this;
      }
      public Builder clearLevel() {
        bitField0_ = (bitField0_ & ~0x00000002);
        level_ = getDefaultInstance().getLevel();

        return this;
      }
      public Builder setLevelBytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        level_ = value;
        
        return this;
      }
    }
  }
  
  /**
   * Read-only accessors shared by ModuleDetail and its Builder.
   */
  public interface ModuleDetailOrBuilder
          extends com.google.protobuf.MessageLiteOrBuilder {
    
    boolean hasName();
    String getName();
    ByteString
    getNameBytes();
    
    boolean hasLevel();
    String getLevel();
    ByteString
    getLevelBytes();
  }
  
  /**
   * Protobuf type {@code GTraceResponse}
   */
  public static final class GTraceResponse extends
          GeneratedMessageLite implements GTraceResponseOrBuilder {
    // Use GTraceResponse.newBuilder() to construct.
    private GTraceResponse(GeneratedMessageLite.Builder builder) {
      super(builder);
      
    }
    
    /**
     * Used only by the static initializer, which must call initFields so the repeated fields start
     * as the shared empty lists.
     */
    private GTraceResponse(boolean noInit) {
    }
    
    private static final GTraceResponse defaultInstance;
    
    public static GTraceResponse getDefaultInstance() {
      return defaultInstance;
    }
    
    public GTraceResponse getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    static {
      defaultInstance = new GTraceResponse(true);
      defaultInstance.initFields();
    }

    /**
     * Parses one response. initFields installs immutable empty lists; the first occurrence of a
     * repeated field replaces the empty list with a fresh mutable one, and each later occurrence
     * appends to it, so wire order is preserved.
     */
    private GTraceResponse(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      initFields();
      // Tracks only whether each repeated list has been allocated during this parse: 4 for levels
      // and 8 for modules. These bits are separate from bitField0_, where 4 and 8 stand for
      // tracedata and size.
      int mutable_bitField0_ = 0;
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 8 is field 1 as a signed int32 varint; negative statuses occupy ten bytes on the
            // wire.
            case 8: {
              bitField0_ |= 1;
              status_ = input.readInt32();
              break;
            }
            case 18: {
              bitField0_ |= 2;
              mode_ = input.readBytes();
              break;
            }
            // Tag 26 is field 3, length-delimited. Without the allocation check, add would be
            // called on the shared immutable empty list set by initFields.
            case 26: {
              if ((mutable_bitField0_ & 4) != 4) {
                levels_ = new LazyStringArrayList();
                mutable_bitField0_ |= 4;
              }
              levels_.add(input.readBytes());
              break;
            }
            case 34: {
              if ((mutable_bitField0_ & 8) != 8) {
                modules_ = new ArrayList<ModuleDetail>();
                mutable_bitField0_ |= 8;
              }
              // Each record arrives with its own length prefix and is parsed by
              // ModuleDetail.PARSER inside that limit; a failure there propagates out of this
              // constructor.
              modules_.add(input.readMessage(ModuleDetail.PARSER, extensionRegistry));
              break;
            }
            // Tag 42 is field 5, length-delimited; the payload is kept as raw bytes with no
            // decoding.
            case 42: {
              bitField0_ |= 4;
              tracedata_ = input.readBytes();
              break;
            }
            // Tag 48 is field 6 as a signed int32 varint.
            case 48: {
              bitField0_ |= 8;
              size_ = input.readInt32();
              break;
            }
          }
        }
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        throw new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs even when parsing fails, so both the finished response and the partial one attached
        // to an exception expose only read-only lists.
        if ((mutable_bitField0_ & 4) == 4) {
          levels_ = new UnmodifiableLazyStringList(levels_);
        }
        if ((mutable_bitField0_ & 8) == 8) {
          modules_ = Collections.unmodifiableList(modules_);
        }
        this.makeExtensionsImmutable();
      }
    }
    
    public static com.google.protobuf.Parser<GTraceResponse> PARSER = new com.google.protobuf.AbstractParser<GTraceResponse>() {
      public GTraceResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return new GTraceResponse(input, extensionRegistry);
      }
    };

    @Override
    public com.google.protobuf.Parser<GTraceResponse> getParserForType() {
      return PARSER;
    }
    
    /**
     * Presence mask: bit 1 is status, 2 is mode, 4 is tracedata and 8 is size. The repeated fields
     * have no bits; an empty list means absent.
     */
    private int bitField0_;
    public static final int STATUS_FIELD_NUMBER = 1;
    private int status_;
    public boolean hasStatus() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public int getStatus() {
      return status_;
    }
    
    public static final int MODE_FIELD_NUMBER = 2;
    private Object mode_;
    public boolean hasMode() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public String getMode() {
      Object ref = mode_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          mode_ = s;
        }
        return s;
      }
    }
    public ByteString getModeBytes() {
      Object ref = mode_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String) ref);
        mode_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    
    public static final int LEVELS_FIELD_NUMBER = 3;
    private LazyStringList levels_;
    public List<String>
    getLevelsList() {
      // Returns the stored list itself, which is either the shared empty list or a read-only
      // wrapper, so callers cannot change the message through it.
      return levels_;
    }
    public int getLevelsCount() {
      return levels_.size();
    }
    public String getLevels(int index) {
      return levels_.get(index);
    }
    public ByteString
    getLevelsBytes(int index) {
      // Gives the raw bytes of one entry without decoding them, which is how writeTo sends each
      // entry.
      return levels_.getByteString(index);
    }
    
    public static final int MODULES_FIELD_NUMBER = 4;
    private List<ModuleDetail> modules_;
    /**
     * Returns the stored list directly; after parsing or buildPartial it is unmodifiable, or it is
     * the immutable empty list.
     */
    public List<ModuleDetail> getModulesList() {
      return modules_;
    }
    public List<? extends ModuleDetailOrBuilder>
    getModulesOrBuilderList() {
      return modules_;
    }
    public int getModulesCount() {
      return modules_.size();
    }
    public ModuleDetail getModules(int index) {
      return modules_.get(index);
    }
    public ModuleDetailOrBuilder getModulesOrBuilder(
            int index) {
      return modules_.get(index);
    }
    
    public static final int TRACEDATA_FIELD_NUMBER = 5;
    private ByteString tracedata_;
    public boolean hasTracedata() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * Returns ByteString.EMPTY when no payload was set.
     */
    public ByteString getTracedata() {
      return tracedata_;
    }
    
    public static final int SIZE_FIELD_NUMBER = 6;
    private int size_;
    public boolean hasSize() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public int getSize() {
      return size_;
    }
    
    /**
     * Uses shared immutable empty values for both lists and the byte payload, so default messages
     * allocate nothing for them.
     */
    private void initFields() {
      status_ = 0;
      mode_ = "";
      levels_ = LazyStringArrayList.EMPTY;
      modules_ = Collections.emptyList();
      tracedata_ = ByteString.EMPTY;
      size_ = 0;
    }
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Unlike the singular fields, list entries are written one tag per element, in list order,
     * including empty strings; an empty list writes nothing.
     */
    public void writeTo(CodedOutputStream output)
            throws IOException {
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt32(1, status_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getModeBytes());
      }
      for (int i = 0; i < levels_.size(); i++) {
        output.writeBytes(3, levels_.getByteString(i));
      }
      for (int i = 0; i < modules_.size(); i++) {
        output.writeMessage(4, modules_.get(i));
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(5, tracedata_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeInt32(6, size_);
      }
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * The total is cached because the message is immutable. When this response is nested or
     * written, the cache must already be filled so length prefixes match what writeTo emits.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
      
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
                .computeInt32Size(1, status_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
                .computeBytesSize(2, getModeBytes());
      }
      {
        int dataSize = 0;
        for (int i = 0; i < levels_.size(); i++) {
          dataSize += CodedOutputStream
                  .computeBytesSizeNoTag(levels_.getByteString(i));
        }
        size += dataSize;
        // Tag 26 fits in one varint byte, so each element adds exactly one tag byte. Example:
        // levels "info" and "debug" give (1+4) + (1+5) = 11 bytes of length and data, plus 2 tag
        // bytes, 13 in total.
        size += 1 * getLevelsList().size();
      }
      for (int i = 0; i < modules_.size(); i++) {
        // Each record adds a 1-byte tag, a length varint and its own cached serialized size.
        size += CodedOutputStream
                .computeMessageSize(4, modules_.get(i));
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
                .computeBytesSize(5, tracedata_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
                .computeInt32Size(6, size_);
      }
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace() throws java.io.ObjectStreamException {
      return super.writeReplace();
    }
    
    public static GTraceResponse parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    
    public static GTraceResponse parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static GTraceResponse parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    
    public static GTraceResponse parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    
    public static GTraceResponse parseFrom(InputStream input)
            throws IOException {
      return PARSER.parseFrom(input);
    }
    
    public static GTraceResponse parseFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    public static GTraceResponse parseDelimitedFrom(InputStream input)
            throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    
    public static GTraceResponse parseDelimitedFrom(
            InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    
    public static GTraceResponse parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws IOException {
      return PARSER.parseFrom(input);
    }
    
    public static GTraceResponse parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    public static Builder newBuilder() {
      return Builder.create();
    }
    
    public Builder newBuilderForType() {
      return newBuilder();
    }
    
    /**
     * Copies present singular fields into a new builder and adopts the prototype's lists without
     * copying them.
     */
    public static Builder newBuilder(GTraceResponse prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    
    public Builder toBuilder() {
      return newBuilder(this);
    }
    
    /**
     * Protobuf type {@code GTraceResponse}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<GTraceResponse, Builder> implements GTraceResponseOrBuilder {
      // Construct using com.galvitor.fs.proto.Gtrace.GTraceResponse.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private void maybeForceBuilderInitialization() {
      }
      
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * The builder's bits differ from the message's: 4 and 8 mark the two lists as privately
       * owned and mutable, 16 is tracedata and 32 is size. Resetting the lists to the shared
       * empties must clear 4 and 8 as well.
       */
      public Builder clear() {
        super.clear();
        status_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        mode_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        levels_ = LazyStringArrayList.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000004);
        modules_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);
        tracedata_ = ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000010);
        size_ = 0;
        bitField0_ = (bitField0_ & ~0x00000020);
        return this;
      }
      
      /**
       * buildPartial also makes the current lists read-only and drops ownership, so the clone and
       * this builder share them until either one edits and copies.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public GTraceResponse getDefaultInstanceForType() {
        return GTraceResponse.getDefaultInstance();
      }
      
      public GTraceResponse build() {
        GTraceResponse result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Converts the builder's bit layout to the message's: 1 and 2 carry over unchanged, 16
       * becomes 4 and 32 becomes 8. The list ownership bits are not carried into the message.
       */
      public GTraceResponse buildPartial() {
        GTraceResponse result = new GTraceResponse(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.status_ = status_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.mode_ = mode_;
        // The list is wrapped read-only and handed to the result, and the ownership bit is cleared
        // so the next edit through this builder copies the list instead of changing the built
        // message.
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          levels_ = new UnmodifiableLazyStringList(
                  levels_);
          bitField0_ = (bitField0_ & ~0x00000004);
        }
        result.levels_ = levels_;
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          modules_ = Collections.unmodifiableList(modules_);
          bitField0_ = (bitField0_ & ~0x00000008);
        }
        result.modules_ = modules_;
        // Builder bit 16 (tracedata) becomes message bit 4.
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000004;
        }
        result.tracedata_ = tracedata_;
        // Builder bit 32 (size) becomes message bit 8.
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000008;
        }
        result.size_ = size_;
        result.bitField0_ = to_bitField0_;
        return result;
      }
      
      public Builder mergeFrom(GTraceResponse other) {
        if (other == GTraceResponse.getDefaultInstance()) return this;
        if (other.hasStatus()) {
          setStatus(other.getStatus());
        }
        if (other.hasMode()) {
          bitField0_ |= 0x00000002;
          mode_ = other.mode_;
        }
        // If this builder's list is empty, the other list is adopted by reference with the
        // ownership bit cleared, so a later add copies it first. Otherwise the builder copies into
        // its own list if needed and appends, with this builder's existing entries first.
        if (!other.levels_.isEmpty()) {
          if (levels_.isEmpty()) {
            levels_ = other.levels_;
            bitField0_ = (bitField0_ & ~0x00000004);
          } else {
            ensureLevelsIsMutable();
            levels_.addAll(other.levels_);
          }
        }
        // Same adopt-or-append rule for the record list.
        if (!other.modules_.isEmpty()) {
          if (modules_.isEmpty()) {
            modules_ = other.modules_;
            bitField0_ = (bitField0_ & ~0x00000008);
          } else {
            ensureModulesIsMutable();
            modules_.addAll(other.modules_);
          }
        }
        if (other.hasTracedata()) {
          setTracedata(other.getTracedata());
        }
        if (other.hasSize()) {
          setSize(other.getSize());
        }
        return this;
      }
      
      public final boolean isInitialized() {
        return true;
      }
      
      /**
       * Whatever was read before a parse failure is merged in, and then the exception is rethrown.
       */
      public Builder mergeFrom(
              com.google.protobuf.CodedInputStream input,
              com.google.protobuf.ExtensionRegistryLite extensionRegistry)
              throws IOException {
        GTraceResponse parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          parsedMessage = (GTraceResponse) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      
      /**
       * Bit 1 status, 2 mode, 4 levels owned, 8 modules owned, 16 tracedata, 32 size.
       */
      private int bitField0_;
      
      private int status_;
      public boolean hasStatus() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public int getStatus() {
        return status_;
      }
      public Builder setStatus(int value) {
        bitField0_ |= 0x00000001;
        status_ = value;
        
        return this;
      }
      public Builder clearStatus() {
        bitField0_ = (bitField0_ & ~0x00000001);
        status_ = 0;

        return this;
      }
      
      private Object mode_ = "";
      public boolean hasMode() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * Always caches the decoded text, even when the bytes are not valid UTF-8.
       */
      public String getMode() {
        Object ref = mode_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
                  .toStringUtf8();
          mode_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
      getModeBytes() {
        Object ref = mode_;
        if (ref instanceof String) {
          ByteString b =
                  ByteString.copyFromUtf8(
                          (String) ref);
          mode_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setMode(
              String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        mode_ = value;
        
        return this;
      }
      public Builder clearMode() {
        bitField0_ = (bitField0_ & ~0x00000002);
        mode_ = getDefaultInstance().getMode();

        return this;
      }
      public Builder setModeBytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        mode_ = value;
        
        return this;
      }
      
      /**
       * Starts as the shared immutable empty list; it must never be changed until
       * ensureLevelsIsMutable has made a private copy.
       */
      private LazyStringList levels_ = LazyStringArrayList.EMPTY;
      /**
       * Copy on write: when the ownership bit is clear, the current list, whether the shared empty
       * or one shared with a message or another builder, is copied into a new one and the bit is
       * set. Every method that changes the list calls this first.
       */
      private void ensureLevelsIsMutable() {
        if (!((bitField0_ & 0x00000004) == 0x00000004)) {
          levels_ = new LazyStringArrayList(levels_);
          bitField0_ |= 0x00000004;
        }
      }
      /**
       * Read-only view of the live list, so it reflects later edits made through this builder.
       */
      public List<String>
      getLevelsList() {
        return Collections.unmodifiableList(levels_);
      }
      public int getLevelsCount() {
        return levels_.size();
      }
      public String getLevels(int index) {
        return levels_.get(index);
      }
      public ByteString
      getLevelsBytes(int index) {
        return levels_.getByteString(index);
      }
      /**
       * The index must already exist; an index at or past the end makes the list throw instead of
       * growing.
       */
      public Builder setLevels(
              int index, String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureLevelsIsMutable();
        levels_.set(index, value);
        
        return this;
      }
      public Builder addLevels(
              String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureLevelsIsMutable();
        levels_.add(value);
        
        return this;
      }
      /**
       * Makes the list private first, then lets the base builder append each value in iteration
       * order.
       */
      public Builder addAllLevels(
              Iterable<String> values) {
        ensureLevelsIsMutable();
        super.addAll(values, levels_);
        
        return this;
      }
      /**
       * Puts back the shared empty list and drops ownership, so the next add allocates again.
       */
      public Builder clearLevels() {
        levels_ = LazyStringArrayList.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000004);

        return this;
      }
      /**
       * Appends raw bytes without a UTF-8 check; they are decoded only when read as text.
       */
      public Builder addLevelsBytes(
              ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureLevelsIsMutable();
        levels_.add(value);
        
        return this;
      }
      
      private List<ModuleDetail> modules_ = Collections.emptyList();
      /**
       * Same copy-on-write rule as the levels list, guarded by bit 8.
       */
      private void ensureModulesIsMutable() {
        if (!((bitField0_ & 0x00000008) == 0x00000008)) {
          modules_ = new ArrayList<ModuleDetail>(modules_);
          bitField0_ |= 0x00000008;
        }
      }
      
      /**
       * Read-only view of the live record list.
       */
      public List<ModuleDetail> getModulesList() {
        return Collections.unmodifiableList(modules_);
      }
      public int getModulesCount() {
        return modules_.size();
      }
      public ModuleDetail getModules(int index) {
        return modules_.get(index);
      }
      public Builder setModules(
              int index, ModuleDetail value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureModulesIsMutable();
        modules_.set(index, value);
        
        return this;
      }
      /**
       * Calls build on the given builder now, so later changes to that builder are not seen here.
       */
      public Builder setModules(
              int index, ModuleDetail.Builder builderForValue) {
        ensureModulesIsMutable();
        modules_.set(index, builderForValue.build());
        
        return this;
      }
      public Builder addModules(ModuleDetail value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureModulesIsMutable();
        modules_.add(value);
        
        return this;
      }
      /**
       * The index may be anywhere from 0 to the current size; a larger index makes the list throw.
       */
      public Builder addModules(
              int index, ModuleDetail value) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureModulesIsMutable();
        modules_.add(index, value);
        
        return this;
      }
      /**
       * The record is snapshotted with build at the time of the call.
       */
      public Builder addModules(
              ModuleDetail.Builder builderForValue) {
        ensureModulesIsMutable();
        modules_.add(builderForValue.build());
        
        return this;
      }
      public Builder addModules(
              int index, ModuleDetail.Builder builderForValue) {
        ensureModulesIsMutable();
        modules_.add(index, builderForValue.build());
        
        return this;
      }
      /**
       * Makes the list private and appends every value in iteration order.
       */
      public Builder addAllModules(
              Iterable<? extends ModuleDetail> values) {
        ensureModulesIsMutable();
        super.addAll(values, modules_);
        
        return this;
      }
      public Builder clearModules() {
        modules_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000008);

        return this;
      }
      /**
       * Copies the list if it is still shared, then removes the entry; later entries shift down by
       * one.
       */
      public Builder removeModules(int index) {
        ensureModulesIsMutable();
        modules_.remove(index);
        
        return this;
      }
      
      private ByteString tracedata_ = ByteString.EMPTY;
      public boolean hasTracedata() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public ByteString getTracedata() {
        return tracedata_;
      }
      /**
       * Rejects null, stores the bytes as given and sets builder bit 16, which becomes message bit
       * 4.
       */
      public Builder setTracedata(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000010;
        tracedata_ = value;
        
        return this;
      }
      /**
       * Restores the empty payload from the default instance and clears bit 16.
       */
      public Builder clearTracedata() {
        bitField0_ = (bitField0_ & ~0x00000010);
        tracedata_ = getDefaultInstance().getTracedata();

        return this;
      }
      
      private int size_;
      public boolean hasSize() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public int getSize() {
        return size_;
      }
      /**
       * Marks builder bit 32, which buildPartial maps to message bit 8; any int is accepted and
       * sent as signed int32.
       */
      public Builder setSize(int value) {
        bitField0_ |= 0x00000020;
        size_ = value;
        
        return this;
      }
      public Builder clearSize() {
        bitField0_ = (bitField0_ & ~0x00000020);
        size_ = 0;

        return this;
      }
    }
  }
  
  /**
   * Read-only accessors shared by GTraceResponse and its Builder. The message returns its stored
   * lists, while the builder returns unmodifiable views of its live lists.
   */
  public interface GTraceResponseOrBuilder
          extends com.google.protobuf.MessageLiteOrBuilder {
    
    boolean hasStatus();
    int getStatus();
    
    boolean hasMode();
    String getMode();
    ByteString
    getModeBytes();
    
    List<String>
    getLevelsList();
    int getLevelsCount();
    String getLevels(int index);
    ByteString
    getLevelsBytes(int index);
    
    List<ModuleDetail>
    getModulesList();
    ModuleDetail getModules(int index);
    int getModulesCount();
    
    boolean hasTracedata();
    ByteString getTracedata();
    
    boolean hasSize();
    int getSize();
  }
}
