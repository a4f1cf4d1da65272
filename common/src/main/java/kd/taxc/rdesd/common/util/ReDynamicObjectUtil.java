/*
 * Copies property values from one DynamicObject to another by matching property names, and turns a
 * localized row collection into a LocaleString. The three shorter copy overloads all call the
 * five-argument copy. That method builds lowercase name sets for both entity types, walks the
 * target's properties, and can rename or skip each one. It also clears the target primary key on
 * request and rebuilds entry collections row by row through recursion. The locale conversion reads
 * each row's locale id and the text under one property name into a single result.
 */
package kd.taxc.rdesd.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;

public class ReDynamicObjectUtil {

    private static final String MULBD_REFBASEPROP = "fbasedataid";
    public static final String FORMAT = "yyyy-MM-dd";

    /**
     * Copies every property present on both objects and clears the target's primary key.
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj) {
        copy(fromObj, toObj, null, null, true);
    }

    /**
     * Properties named in ignoreKeys are skipped on the target, including inside nested entry
     * rows.
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys) {
        copy(fromObj, toObj, ignoreKeys, null, true);
    }

    /**
     * Each map key is a target property name, which is also read from the source, and its value is
     * the target property written instead.
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj, Map<String, String> transKeyMap) {
        copy(fromObj, toObj, null, transKeyMap, true);
    }

    /**
     * Does nothing when either object is null or when either type has no properties, so callers
     * get no error for those cases.
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys, Map<String, String> transKeyMap, boolean isClearPrimaryKey) {
        if (fromObj != null && toObj != null) {
            DataEntityPropertyCollection fromPros = fromObj.getDataEntityType().getProperties();
            if (fromPros != null)
                if (fromPros.size() != 0) {
                    DataEntityPropertyCollection toPros = toObj.getDataEntityType().getProperties();
                    if (toPros != null) {
                        if (toPros.size() == 0) {
                            return;
                        } else {
                            // Names are lowercased so the existence check below is
                            // case-insensitive, while get and set still use the exact names.
                            HashSet<String> fromPsSet = new HashSet<>(fromPros.size());
                            Iterator<IDataEntityProperty> iterator = fromPros.iterator();

                            IDataEntityProperty property;
                            while (iterator.hasNext()) {
                                property = iterator.next();
                                fromPsSet.add(String.valueOf(property.getName()).toLowerCase());
                            }

                            HashSet<String> toPsSet = new HashSet<>(fromPros.size());
                            iterator = toPros.iterator();

                            while (iterator.hasNext()) {
                                property = iterator.next();
                                toPsSet.add(String.valueOf(property.getName()).toLowerCase());
                            }

                            // The primary key name comes from the target type and stays an empty
                            // string when the type has none.
                            ISimpleProperty primaryKeyObj = toObj.getDataEntityType().getPrimaryKey();
                            String primaryKey = "";
                            if (primaryKeyObj != null) {
                                primaryKey = primaryKeyObj.getName();
                            }

                            // An empty map stands in for null so the lookups below need no null
                            // check, and this same map is passed into the nested copies.
                            if (transKeyMap == null) {
                                transKeyMap = new HashMap<>(0);
                            }

                            iterator = toPros.iterator();

                            while (iterator.hasNext()) {
                                property = iterator.next();
                                String toProName = property.getName();
                                String fromProName = toProName;
                                // Example: with {"name" -> "alias"}, the value of source "name" is
                                // written to target "alias". A renamed property bypasses
                                // ignoreKeys entirely.
                                String customKey = transKeyMap.get(fromProName);
                                if (StringUtils.isNotBlank(customKey)) {
                                    toProName = customKey;
                                } else if (ignoreKeys != null && ignoreKeys.contains(toProName)) {
                                    continue;
                                }

                                // The source name and the possibly renamed target name must both
                                // exist on their types, or the property is skipped.
                                if (!fromPsSet.contains(fromProName.toLowerCase()) || !toPsSet.contains(toProName.toLowerCase())) {
                                    continue;
                                }

                                // The target name is compared with the primary key name exactly,
                                // so this check is case-sensitive.
                                if (toProName.equals(primaryKey) && isClearPrimaryKey) {
                                    toObj.set(toProName, null);
                                } else {
                                    Object value = fromObj.get(fromProName);
                                    // Entry collections are rebuilt rather than assigned: the
                                    // target collection is emptied, and each source row is copied
                                    // into a new row of the target's entry type.
                                    if (value instanceof DynamicObjectCollection) {
                                        DynamicObjectCollection fromEntity = (DynamicObjectCollection) value;
                                        DynamicObjectCollection toEntity = toObj.getDynamicObjectCollection(toProName);
                                        if (toEntity != null) {
                                            toEntity.clear();
                                            DynamicObjectType entityType = toEntity.getDynamicObjectType();
                                            Iterator<DynamicObject> entryIterator = fromEntity.iterator();

                                            while (entryIterator.hasNext()) {
                                                DynamicObject baseEntry = entryIterator.next();
                                                DynamicObject newEntry = new DynamicObject(entityType);
                                                newEntry.getDataEntityState().setFromDatabase(true);
                                                // The recursion uses the same ignore set, key map
                                                // and primary-key flag, so each entry row's own
                                                // primary key is cleared as well.
                                                copy(baseEntry, newEntry, ignoreKeys, transKeyMap, isClearPrimaryKey);
                                                toEntity.add(newEntry);
                                            }
                                        }

                                        // The target's own collection is set back, even when it
                                        // was null and no rows were added.
                                        toObj.set(toProName, toEntity);
                                    } else {
                                        // All other values go straight to set, without the row
                                        // rebuilding used for collections.
                                        toObj.set(toProName, value);
                                    }
                                }
                            }
                            return;
                        }
                    }
                }
        }
    }

    /**
     * A null property gives null; otherwise the property's name is used.
     */
    public static LocaleString localeDynamicObjectCollectionToLocaleString(IDataEntityProperty property, LocaleDynamicObjectCollection localDoColl) {
        if (property == null) {
            return null;
        } else {
            String propName = property.getName();
            return localeDynamicObjectCollectionToLocaleString(propName, localDoColl);
        }
    }

    /**
     * Returns null for an empty name, a null collection or a collection with no rows.
     */
    public static LocaleString localeDynamicObjectCollectionToLocaleString(String propName, LocaleDynamicObjectCollection localDoColl) {
        if (!StringUtils.isEmpty(propName) && null != localDoColl) {
            if (localDoColl.size() == 0) {
                return null;
            } else {
                // This property names the column that holds each row's locale id.
                IDataEntityProperty localeProp = localDoColl.getLocaleIdProperty();
                LocaleString ls = new LocaleString();
                int i = 0;

                for (int size = localDoColl.size(); i < size; ++i) {
                    DynamicObject ldo = localDoColl.get(i);
                    if (ldo != null) {
                        String tmpLocaleID = ldo.getString(localeProp.getName());
                        String localeText = ldo.getString(propName);
                        // Example: rows ("zh_CN", "A") and ("en_US", "B") produce a LocaleString
                        // with those two locale entries. Null rows are skipped.
                        ls.setItem(tmpLocaleID, localeText);
                    }
                }

                return ls;
            }
        } else {
            return null;
        }
    }

}
