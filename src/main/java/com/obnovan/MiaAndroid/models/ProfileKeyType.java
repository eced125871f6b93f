/*
 * Names editable profile fields by their string keys, looks up a constant from its key, and
 * reports an edit type for each field. toString returns the key, so concatenating SCHOOL yields
 * "school" rather than "SCHOOL".
 */
package com.obnovan.MiaAndroid.models;

import com.obnovan.MiaAndroid.infrastructure.Logger;

import java.io.Serializable;

public enum ProfileKeyType implements Serializable {
    IS_BIRTHDAY_SET("isBirthdaySet"),
    RELATIONSHIP_STATUS("relationshipStatus"),
    OCCUPATION("occupation"),
    WORK_EXPERIENCE("workExperience"),
    HIGHEST_DEGREE("highestDegree"),
    SCHOOL("school");

    private String value;

    private ProfileKeyType(final String value) {
        this.value = value;
    }

    public static ProfileKeyType fromValue(final String value) {
        for (ProfileKeyType type : ProfileKeyType.values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // Unlike the status enums, an unmatched or null key yields null here, so callers must
        // check the result.
        return null;
    }

    /**
     * 获得编辑方式的类型
     */
    public int getEditType() {
        // OCCUPATION and SCHOOL get 0 and the other four constants get 1; the logged -1 is reached
        // only when a constant has no case.
        int typeId = -1;
        switch (this) {
            case IS_BIRTHDAY_SET:
            case RELATIONSHIP_STATUS:
            case WORK_EXPERIENCE:
            case HIGHEST_DEGREE:
                typeId = 1;
                break;
            case OCCUPATION:
            case SCHOOL:
                typeId = 0;
                break;
            default:
                Logger.getLogger().e("未定义编辑类型信息类型: " + this.name());
                break;
        }
        return typeId;
    }

    @Override
    public String toString() {
        return value;
    }
}
