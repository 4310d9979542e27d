/*
 * Defines a protobuf enum of distracted-driving kinds with wire numbers 0 through 5, plus an outer
 * holder that builds its file descriptor when the class loads. forNumber maps a wire number to a
 * constant, and valueOf(int) and internalValueMap both go through it. The reflection methods rely
 * on the static block having stored the built FileDescriptor. They also rely on the constants
 * being declared in the same order as the values in that descriptor, because lookups use ordinal()
 * and the descriptor index.
 */
package com.veldevan.mhub.proto.enums;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public final class DistractedDrivingTypeProto {
  private DistractedDrivingTypeProto() {}
  /**
   * Widens to the lite base type and delegates to the lite overload, which adds nothing.
   */
  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite) registry);
  }

  /**
   * Protobuf enum {@code DistractedDrivingType}
   */
  public enum DistractedDrivingType implements ProtocolMessageEnum {
    /**
     * <code>UNDEFINED = 0;</code>
     */
    UNDEFINED(0),
    /**
     * <code>USING_PHONE = 1;</code>
     */
    USING_PHONE(1),
    /**
     * <code>PHONE_CALL_WITH_HEADSET = 2;</code>
     */
    PHONE_CALL_WITH_HEADSET(2),
    /**
     * <code>PHONE_CALL_WITHOUT_HEADSET = 3;</code>
     */
    PHONE_CALL_WITHOUT_HEADSET(3),
    /**
     * <code>USING_PHONE_AND_HAVING_A_PHONE_CALL_WITH_HEADSET = 4;</code>
     */
    USING_PHONE_AND_HAVING_A_PHONE_CALL_WITH_HEADSET(4),
    /**
     * <code>USING_PHONE_AND_HAVING_A_PHONE_CALL_WITHOUT_HEADSET = 5;</code>
     */
    USING_PHONE_AND_HAVING_A_PHONE_CALL_WITHOUT_HEADSET(5),
    ;

    /**
     * <code>UNDEFINED = 0;</code>
     */
    public static final int UNDEFINED_VALUE = 0;
    /**
     * <code>USING_PHONE = 1;</code>
     */
    public static final int USING_PHONE_VALUE = 1;
    /**
     * <code>PHONE_CALL_WITH_HEADSET = 2;</code>
     */
    public static final int PHONE_CALL_WITH_HEADSET_VALUE = 2;
    /**
     * <code>PHONE_CALL_WITHOUT_HEADSET = 3;</code>
     */
    public static final int PHONE_CALL_WITHOUT_HEADSET_VALUE = 3;
    /**
     * <code>USING_PHONE_AND_HAVING_A_PHONE_CALL_WITH_HEADSET = 4;</code>
     */
    public static final int USING_PHONE_AND_HAVING_A_PHONE_CALL_WITH_HEADSET_VALUE = 4;
    /**
     * <code>USING_PHONE_AND_HAVING_A_PHONE_CALL_WITHOUT_HEADSET = 5;</code>
     */
    public static final int USING_PHONE_AND_HAVING_A_PHONE_CALL_WITHOUT_HEADSET_VALUE = 5;


    public final int getNumber() {
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static DistractedDrivingType valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Unknown numbers such as 6 or -1 fall to the default branch and give null rather than an
     * exception, so callers parsing external data must check for null.
     */
    public static DistractedDrivingType forNumber(int value) {
      switch (value) {
        case 0: return UNDEFINED;
        case 1: return USING_PHONE;
        case 2: return PHONE_CALL_WITH_HEADSET;
        case 3: return PHONE_CALL_WITHOUT_HEADSET;
        case 4: return USING_PHONE_AND_HAVING_A_PHONE_CALL_WITH_HEADSET;
        case 5: return USING_PHONE_AND_HAVING_A_PHONE_CALL_WITHOUT_HEADSET;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<DistractedDrivingType>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Lets the protobuf runtime resolve numbers during parsing without knowing this enum type;
     * unknown numbers give null, as in forNumber.
     */
    private static final Internal.EnumLiteMap<
        DistractedDrivingType> internalValueMap =
          new Internal.EnumLiteMap<DistractedDrivingType>() {
            public DistractedDrivingType findValueByNumber(int number) {
              return DistractedDrivingType.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Indexes the descriptor's value list by ordinal, so reordering the constants would return
      // the wrong descriptor.
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Takes the first enum type declared in the outer file descriptor.
      return DistractedDrivingTypeProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a fresh array copy on every call.
     */
    private static final DistractedDrivingType[] VALUES = values();

    public static DistractedDrivingType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Reference comparison, so a descriptor from any other enum type is rejected before its
      // index is used.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Assumes the descriptor index equals the constant's ordinal, the same assumption
      // getValueDescriptor makes.
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private DistractedDrivingType(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:DistractedDrivingType)
  }

  /**
   * Set by the assigner callback in the static block below and read by getDescriptor.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor bytes split into string chunks, which the runtime joins and parses.
    String[] descriptorData = {
      "\n DistractedDrivingTypeProto.proto*\u00e3\001" +
      "\n\025DistractedDrivingType\022\r\n\tUNDEFINED\020\000\022\017" +
      "\n\013USING_PHONE\020\001\022\033\n\027PHONE_CALL_WITH_HEADS" +
      "ET\020\002\022\036\n\032PHONE_CALL_WITHOUT_HEADSET\020\003\0224\n" +
      "0USING_PHONE_AND_HAVING_A_PHONE_CALL_WI" +
      "TH_HEADSET\020\004\0227\n3USING_PHONE_AND_HAVING_" +
      "A_PHONE_CALL_WITHOUT_HEADSET\020\005"
    };
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          // The runtime calls this with the built descriptor; returning null means there is no
          // extension registry to fill.
          public com.google.protobuf.ExtensionRegistry assignDescriptors(com.google.protobuf.Descriptors.FileDescriptor root) {
            descriptor = root;
            return null;
          }
        };
    // The empty array means this descriptor depends on no other files.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[] {
        }, assigner);
  }
  public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }


  /**
   * No extensions are declared, so the registry is left unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
}
