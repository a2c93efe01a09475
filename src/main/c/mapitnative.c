/*
 * libmapitnative: the shapefile writer and reader behind com.elnono.nativebridge.Geojson2shp and
 * Shp2geojson, on shapelib (shapefil.h).
 *
 * Shape codes used on the Java side: 0 point, 1 line, 2 polygon, 3 multipoint. Attribute type
 * codes: 0 text, 1 integer, 2 real, 3 date (read only, "YYYYMMDD").
 */
#include <jni.h>
#include <shapefil.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DBF_NAME_LEN 11

/* ---------- small JNI helpers ---------- */

/* UTF-8 bytes of a Java string, NUL-terminated; free() the result. NULL for a null string. */
static char *utf8(JNIEnv *env, jstring s)
{
    if (s == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, charset);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, cls);
    if (bytes == NULL || (*env)->ExceptionCheck(env)) return NULL;
    jsize len = (*env)->GetArrayLength(env, bytes);
    char *out = (char *) malloc((size_t) len + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) out);
    out[len] = '\0';
    (*env)->DeleteLocalRef(env, bytes);
    return out;
}

static jbyteArray to_bytes(JNIEnv *env, const char *s)
{
    jsize len = (jsize) strlen(s);
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) s);
    return arr;
}

static jint list_size(JNIEnv *env, jobject list)
{
    if (list == NULL) return 0;
    jclass cls = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, cls, "size", "()I");
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->CallIntMethod(env, list, size);
}

/* Element i of a List of Numbers as double (0 for a null element). */
static double list_double(JNIEnv *env, jobject list, jint i)
{
    jclass listCls = (*env)->FindClass(env, "java/util/List");
    jmethodID get = (*env)->GetMethodID(env, listCls, "get", "(I)Ljava/lang/Object;");
    jclass numCls = (*env)->FindClass(env, "java/lang/Number");
    jmethodID dv = (*env)->GetMethodID(env, numCls, "doubleValue", "()D");
    jobject o = (*env)->CallObjectMethod(env, list, get, i);
    double v = 0.0;
    if (o != NULL) {
        v = (*env)->CallDoubleMethod(env, o, dv);
        (*env)->DeleteLocalRef(env, o);
    }
    (*env)->DeleteLocalRef(env, listCls);
    (*env)->DeleteLocalRef(env, numCls);
    return v;
}

static double *list_doubles(JNIEnv *env, jobject list, jint n)
{
    double *values = (double *) calloc(n > 0 ? (size_t) n : 1, sizeof(double));
    for (jint i = 0; i < n && list != NULL; i++) values[i] = list_double(env, list, i);
    return values;
}

/* The file's shape type for a Java shape code and the 3D flag. */
static int shape_type(int code, int is3D)
{
    switch (code) {
        case 0: return is3D ? SHPT_POINTZ : SHPT_POINT;
        case 1: return is3D ? SHPT_ARCZ : SHPT_ARC;
        case 2: return is3D ? SHPT_POLYGONZ : SHPT_POLYGON;
        case 3: return is3D ? SHPT_MULTIPOINTZ : SHPT_MULTIPOINT;
        default: return SHPT_NULL;
    }
}

/* The Java shape code of a file shape type, -1 when it has none. */
static int shape_code(int type)
{
    switch (type) {
        case SHPT_POINT: case SHPT_POINTZ: case SHPT_POINTM: return 0;
        case SHPT_ARC: case SHPT_ARCZ: case SHPT_ARCM: return 1;
        case SHPT_POLYGON: case SHPT_POLYGONZ: case SHPT_POLYGONM: return 2;
        case SHPT_MULTIPOINT: case SHPT_MULTIPOINTZ: case SHPT_MULTIPOINTM: return 3;
        default: return -1;
    }
}

/* ---------- attributes (ShpFieldsAdapter<ShpField>) ---------- */

typedef struct {
    char name[DBF_NAME_LEN];
    int type;      /* 0 text, 1 integer, 2 real */
    jobject value; /* local ref, may be NULL */
} Field;

/* Reads the adapter into an array; *count receives its size. Free with free_fields. */
static Field *read_fields(JNIEnv *env, jobject adapter, int *count)
{
    *count = 0;
    if (adapter == NULL) return NULL;
    jclass adapterCls = (*env)->FindClass(env, "com/elnono/nativebridge/ShpFieldsAdapter");
    jmethodID size = (*env)->GetMethodID(env, adapterCls, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, adapterCls, "get", "(I)Ljava/lang/Object;");
    jclass fieldCls = (*env)->FindClass(env, "com/elnono/nativebridge/ShpField");
    jmethodID getName = (*env)->GetMethodID(env, fieldCls, "getFieldName", "()Ljava/lang/String;");
    jmethodID getType = (*env)->GetMethodID(env, fieldCls, "getType", "()I");
    jmethodID getValue = (*env)->GetMethodID(env, fieldCls, "getFieldValue", "()Ljava/lang/Object;");
    int n = (*env)->CallIntMethod(env, adapter, size);
    Field *fields = (Field *) calloc(n > 0 ? (size_t) n : 1, sizeof(Field));
    for (int i = 0; i < n; i++) {
        jobject f = (*env)->CallObjectMethod(env, adapter, get, i);
        if (f == NULL) continue;
        jstring name = (jstring) (*env)->CallObjectMethod(env, f, getName);
        char *cname = utf8(env, name);
        if (cname != NULL) {
            strncpy(fields[*count].name, cname, DBF_NAME_LEN - 1);
            free(cname);
            fields[*count].type = (*env)->CallIntMethod(env, f, getType);
            fields[*count].value = (*env)->CallObjectMethod(env, f, getValue);
            (*count)++;
        }
        if (name != NULL) (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, f);
    }
    (*env)->DeleteLocalRef(env, adapterCls);
    (*env)->DeleteLocalRef(env, fieldCls);
    return fields;
}

static void free_fields(JNIEnv *env, Field *fields, int count)
{
    if (fields == NULL) return;
    for (int i = 0; i < count; i++) {
        if (fields[i].value != NULL) (*env)->DeleteLocalRef(env, fields[i].value);
    }
    free(fields);
}

static int is_instance(JNIEnv *env, jobject o, const char *className)
{
    jclass cls = (*env)->FindClass(env, className);
    int r = (*env)->IsInstanceOf(env, o, cls);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

/* The value as text (its toString), NULL for null; free() the result. */
static char *value_text(JNIEnv *env, jobject o)
{
    if (o == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
    jstring s = (jstring) (*env)->CallObjectMethod(env, o, toString);
    (*env)->DeleteLocalRef(env, cls);
    char *out = utf8(env, s);
    if (s != NULL) (*env)->DeleteLocalRef(env, s);
    return out;
}

/* The value as a number; 0 when it is neither a Number nor numeric text. */
static int value_number(JNIEnv *env, jobject o, double *out)
{
    if (o == NULL) return 0;
    if (is_instance(env, o, "java/lang/Number")) {
        jclass numCls = (*env)->FindClass(env, "java/lang/Number");
        jmethodID dv = (*env)->GetMethodID(env, numCls, "doubleValue", "()D");
        *out = (*env)->CallDoubleMethod(env, o, dv);
        (*env)->DeleteLocalRef(env, numCls);
        return 1;
    }
    char *text = value_text(env, o);
    if (text == NULL) return 0;
    char *end = NULL;
    double d = strtod(text, &end);
    int ok = end != text && *end == '\0';
    free(text);
    if (ok) *out = d;
    return ok;
}

/* Writes one DBF record: each column gets the value of the field of the same name, or NULL. */
static void write_attributes(JNIEnv *env, DBFHandle hDBF, int record, Field *fields, int count)
{
    int nColumns = DBFGetFieldCount(hDBF);
    for (int c = 0; c < nColumns; c++) {
        char name[DBF_NAME_LEN + 1];
        int width, decimals;
        DBFFieldType type = DBFGetFieldInfo(hDBF, c, name, &width, &decimals);
        Field *field = NULL;
        for (int i = 0; i < count; i++) {
            if (strncmp(fields[i].name, name, XBASE_FLDNAME_LEN_WRITE) == 0) {
                field = &fields[i];
                break;
            }
        }
        if (field == NULL) {
            /* the column added for a field-less schema holds the record number */
            if (count == 0 && c == 0 && strcmp(name, "Id") == 0) {
                DBFWriteIntegerAttribute(hDBF, record, c, record);
            } else {
                DBFWriteNULLAttribute(hDBF, record, c);
            }
            continue;
        }
        double number;
        if (type == FTString) {
            char *text = value_text(env, field->value);
            if (text == NULL) {
                DBFWriteNULLAttribute(hDBF, record, c);
            } else {
                DBFWriteStringAttribute(hDBF, record, c, text);
                free(text);
            }
        } else if (value_number(env, field->value, &number)) {
            DBFWriteDoubleAttribute(hDBF, record, c, number);
        } else {
            DBFWriteNULLAttribute(hDBF, record, c);
        }
    }
}

/* ---------- Geojson2shp ---------- */

JNIEXPORT jstring JNICALL
Java_com_elnono_nativebridge_Geojson2shp_test(JNIEnv *env, jclass cls, jint intest)
{
    char text[64];
    snprintf(text, sizeof(text), "mapitnative %d", (int) intest);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jboolean JNICALL
Java_com_elnono_nativebridge_Geojson2shp_createShapefile(JNIEnv *env, jclass cls, jstring jname,
        jobject jfields, jint shaptype, jint is3Dformat)
{
    char *name = utf8(env, jname);
    if (name == NULL) return JNI_FALSE;
    int type = shape_type(shaptype, is3Dformat);
    SHPHandle hSHP = type == SHPT_NULL ? NULL : SHPCreate(name, type);
    DBFHandle hDBF = DBFCreateEx(name, "UTF-8");
    free(name);
    if (hSHP == NULL || hDBF == NULL) {
        if (hSHP != NULL) SHPClose(hSHP);
        if (hDBF != NULL) DBFClose(hDBF);
        return JNI_FALSE;
    }
    int count;
    Field *fields = read_fields(env, jfields, &count);
    for (int i = 0; i < count; i++) {
        if (DBFGetFieldIndex(hDBF, fields[i].name) >= 0) continue; /* same name twice */
        switch (fields[i].type) {
            case 1: DBFAddField(hDBF, fields[i].name, FTDouble, 18, 0); break;
            case 2: DBFAddField(hDBF, fields[i].name, FTDouble, 24, 15); break;
            default: DBFAddField(hDBF, fields[i].name, FTString, 254, 0); break;
        }
    }
    /* a DBF needs a column to hold one record per shape */
    if (DBFGetFieldCount(hDBF) == 0) DBFAddField(hDBF, "Id", FTInteger, 9, 0);
    free_fields(env, fields, count);
    SHPClose(hSHP);
    DBFClose(hDBF);
    return JNI_TRUE;
}

/* Appends one shape to name.shp and its attributes as DBF record `record`. */
static jboolean append_shape(JNIEnv *env, const char *name, int nVertices, double *x, double *y,
        double *z, double *m, int nParts, int *partStarts, jobject jfields, int record)
{
    SHPHandle hSHP = SHPOpen(name, "r+b");
    DBFHandle hDBF = DBFOpen(name, "r+b");
    if (hSHP == NULL || hDBF == NULL) {
        if (hSHP != NULL) SHPClose(hSHP);
        if (hDBF != NULL) DBFClose(hDBF);
        return JNI_FALSE;
    }
    int fileType;
    SHPGetInfo(hSHP, NULL, &fileType, NULL, NULL);
    int code = shape_code(fileType);
    SHPObject *shape;
    if (nVertices == 0) {
        shape = SHPCreateSimpleObject(SHPT_NULL, 0, NULL, NULL, NULL);
    } else if (code == 0) {
        shape = SHPCreateSimpleObject(fileType, 1, x, y, z);
        shape->padfM[0] = m[0];
    } else if (code == 3) {
        shape = SHPCreateObject(fileType, -1, 0, NULL, NULL, nVertices, x, y, z, m);
    } else {
        int zero = 0;
        if (nParts == 0) { /* one part starting at the first vertex */
            nParts = 1;
            partStarts = &zero;
        }
        shape = SHPCreateObject(fileType, -1, nParts, partStarts, NULL, nVertices, x, y, z, m);
    }
    int written = SHPWriteObject(hSHP, -1, shape);
    SHPDestroyObject(shape);
    int count;
    Field *fields = read_fields(env, jfields, &count);
    write_attributes(env, hDBF, record, fields, count);
    free_fields(env, fields, count);
    SHPClose(hSHP);
    DBFClose(hDBF);
    return written >= 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_elnono_nativebridge_Geojson2shp_writePointRecord(JNIEnv *env, jclass cls, jstring jname,
        jdouble latitude, jdouble longitude, jdouble Z, jdouble M, jobject jfields, jint shapeid,
        jint shaptype)
{
    char *name = utf8(env, jname);
    if (name == NULL) return JNI_FALSE;
    double x = longitude, y = latitude, z = Z, m = M;
    jboolean ok = append_shape(env, name, 1, &x, &y, &z, &m, 0, NULL, jfields, shapeid);
    free(name);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_elnono_nativebridge_Geojson2shp_writeRecord(JNIEnv *env, jclass cls, jstring jname,
        jobject coordinatesY, jobject coordinatesX, jobject coordinatesZ, jobject coordinatesM,
        jobject jfields, jint shapeid, jint shaptype, jint nParts, jobject anPartStarts,
        jint is3Dformat)
{
    char *name = utf8(env, jname);
    if (name == NULL) return JNI_FALSE;
    jint n = list_size(env, coordinatesX);
    if (list_size(env, coordinatesY) < n) n = list_size(env, coordinatesY);
    double *x = list_doubles(env, coordinatesX, n);
    double *y = list_doubles(env, coordinatesY, n);
    double *z = list_doubles(env, list_size(env, coordinatesZ) >= n ? coordinatesZ : NULL, n);
    double *m = list_doubles(env, list_size(env, coordinatesM) >= n ? coordinatesM : NULL, n);
    /* The part starts, when given, are the parts; without them a line or polygon is one part
     * (nParts only counts them on the Java side). */
    int parts = 0;
    int *starts = NULL;
    if (anPartStarts != NULL) {
        parts = list_size(env, anPartStarts);
        starts = (int *) calloc(parts > 0 ? (size_t) parts : 1, sizeof(int));
        for (int i = 0; i < parts; i++) starts[i] = (int) list_double(env, anPartStarts, i);
    }
    jboolean ok = (*env)->ExceptionCheck(env) ? JNI_FALSE
            : append_shape(env, name, n, x, y, z, m, parts, starts, jfields, shapeid);
    free(starts);
    free(x);
    free(y);
    free(z);
    free(m);
    free(name);
    return ok;
}

/* Copies src.shp to dest.shp (and .shx) with the rings of each polygon in shapefile order, and
 * moves src.cpg to dest.cpg. */
JNIEXPORT jboolean JNICALL
Java_com_elnono_nativebridge_Geojson2shp_rewindPolygons(JNIEnv *env, jclass cls, jstring jsrc,
        jstring jdest)
{
    char *src = utf8(env, jsrc);
    char *dest = utf8(env, jdest);
    jboolean ok = JNI_FALSE;
    if (src != NULL && dest != NULL) {
        SHPHandle in = SHPOpen(src, "rb");
        if (in != NULL) {
            int n, type;
            SHPGetInfo(in, &n, &type, NULL, NULL);
            SHPHandle out = SHPCreate(dest, type);
            if (out != NULL) {
                ok = JNI_TRUE;
                for (int i = 0; i < n; i++) {
                    SHPObject *shape = SHPReadObject(in, i);
                    if (shape == NULL) {
                        ok = JNI_FALSE;
                        break;
                    }
                    if (shape->nSHPType != SHPT_NULL) SHPRewindObject(in, shape);
                    if (SHPWriteObject(out, -1, shape) < 0) ok = JNI_FALSE;
                    SHPDestroyObject(shape);
                }
                SHPClose(out);
            }
            SHPClose(in);
        }
        /* the code page file written with the source DBF goes with it */
        char *srcCpg = (char *) malloc(strlen(src) + 5);
        char *destCpg = (char *) malloc(strlen(dest) + 5);
        sprintf(srcCpg, "%s.cpg", src);
        sprintf(destCpg, "%s.cpg", dest);
        rename(srcCpg, destCpg);
        free(srcCpg);
        free(destCpg);
    }
    free(src);
    free(dest);
    return ok;
}

/* ---------- Shp2geojson ---------- */

static jobject new_object(JNIEnv *env, const char *className)
{
    jclass cls = (*env)->FindClass(env, className);
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject o = (*env)->NewObject(env, cls, ctor);
    (*env)->DeleteLocalRef(env, cls);
    return o;
}

static void list_add(JNIEnv *env, jobject list, jobject o)
{
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
    (*env)->CallBooleanMethod(env, list, add, o);
    (*env)->DeleteLocalRef(env, cls);
}

static void call_int_setter(JNIEnv *env, jobject o, const char *method, int value)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "(I)V");
    (*env)->CallVoidMethod(env, o, mid, value);
    (*env)->DeleteLocalRef(env, cls);
}

static void call_object_setter(JNIEnv *env, jobject o, const char *method, jobject value)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "(Ljava/lang/Object;)V");
    (*env)->CallVoidMethod(env, o, mid, value);
    (*env)->DeleteLocalRef(env, cls);
}

/* One ShpField for column c of record i. */
static jobject read_attribute(JNIEnv *env, DBFHandle hDBF, int i, int c)
{
    char name[DBF_NAME_LEN + 1];
    int width, decimals;
    DBFFieldType type = DBFGetFieldInfo(hDBF, c, name, &width, &decimals);
    jobject field = new_object(env, "com/elnono/nativebridge/ShpField");
    jclass cls = (*env)->GetObjectClass(env, field);
    jstring jname = (*env)->NewStringUTF(env, name);
    (*env)->CallVoidMethod(env, field,
            (*env)->GetMethodID(env, cls, "setFieldName", "(Ljava/lang/String;)V"), jname);
    (*env)->DeleteLocalRef(env, jname);
    int code = 0;
    int isNull = DBFIsAttributeNULL(hDBF, i, c);
    if (type == FTInteger || (type == FTDouble && decimals == 0)) {
        double v = DBFReadDoubleAttribute(hDBF, i, c);
        if (v >= -2147483648.0 && v <= 2147483647.0) {
            code = 1;
            if (!isNull) call_int_setter(env, field, "setIntegerValue", (int) v);
        } else {
            code = 2;
            if (!isNull) (*env)->CallVoidMethod(env, field,
                    (*env)->GetMethodID(env, cls, "setDoubleValue", "(D)V"), v);
        }
    } else if (type == FTDouble) {
        code = 2;
        if (!isNull) (*env)->CallVoidMethod(env, field,
                (*env)->GetMethodID(env, cls, "setDoubleValue", "(D)V"),
                DBFReadDoubleAttribute(hDBF, i, c));
    } else {
        code = type == FTDate ? 3 : 0;
        if (!isNull) {
            jbyteArray bytes = to_bytes(env, DBFReadStringAttribute(hDBF, i, c));
            (*env)->CallVoidMethod(env, field,
                    (*env)->GetMethodID(env, cls, "setByteArrayValue", "([B)V"), bytes);
            (*env)->DeleteLocalRef(env, bytes);
        }
    }
    call_int_setter(env, field, "setFieldType", code);
    (*env)->DeleteLocalRef(env, cls);
    return field;
}

JNIEXPORT jobject JNICALL
Java_com_elnono_nativebridge_Shp2geojson_readShapefile(JNIEnv *env, jclass cls, jstring jpath)
{
    char *path = utf8(env, jpath);
    if (path == NULL) return NULL;
    SHPHandle hSHP = SHPOpen(path, "rb");
    DBFHandle hDBF = DBFOpen(path, "rb");
    free(path);
    if (hSHP == NULL) {
        if (hDBF != NULL) DBFClose(hDBF);
        return NULL;
    }
    jclass coordCls = (*env)->FindClass(env, "com/elnono/spatial/geo/mapsutils/geojson/GeoJsonCoordinate");
    jmethodID coordCtor = (*env)->GetMethodID(env, coordCls, "<init>", "(DDD)V");
    jclass intCls = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, intCls, "valueOf", "(I)Ljava/lang/Integer;");
    jobject records = new_object(env, "java/util/ArrayList");
    int n, type;
    SHPGetInfo(hSHP, &n, &type, NULL, NULL);
    int nColumns = hDBF != NULL ? DBFGetFieldCount(hDBF) : 0;
    int nRecords = hDBF != NULL ? DBFGetRecordCount(hDBF) : 0;
    for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        SHPObject *shape = SHPReadObject(hSHP, i);
        if (shape == NULL) continue;
        int code = shape_code(shape->nSHPType);
        if (code < 0 || shape->nVertices == 0) { /* null and multipatch shapes are skipped */
            SHPDestroyObject(shape);
            continue;
        }
        jobject record = new_object(env, "com/elnono/nativebridge/SHPRecord");
        call_int_setter(env, record, "setShapeId", i);
        call_int_setter(env, record, "setGeometryType", code);
        call_int_setter(env, record, "setNRings", shape->nParts > 0 ? shape->nParts : 1);

        jobject coords = new_object(env, "java/util/ArrayList");
        int nCoords = code == 0 ? 1 : shape->nVertices;
        for (int v = 0; v < nCoords; v++) {
            jobject c = (*env)->NewObject(env, coordCls, coordCtor, shape->padfX[v], shape->padfY[v],
                    shape->padfZ != NULL ? shape->padfZ[v] : 0.0);
            list_add(env, coords, c);
            (*env)->DeleteLocalRef(env, c);
        }
        call_object_setter(env, record, "setCoordinates", coords);
        (*env)->DeleteLocalRef(env, coords);

        jobject starts = new_object(env, "java/util/ArrayList");
        for (int p = 0; p < shape->nParts; p++) {
            jobject start = (*env)->CallStaticObjectMethod(env, intCls, valueOf, shape->panPartStart[p]);
            list_add(env, starts, start);
            (*env)->DeleteLocalRef(env, start);
        }
        call_object_setter(env, record, "setAnPartStarts", starts);
        (*env)->DeleteLocalRef(env, starts);

        jobject attributes = new_object(env, "java/util/ArrayList");
        for (int c = 0; c < nColumns && i < nRecords; c++) {
            jobject field = read_attribute(env, hDBF, i, c);
            list_add(env, attributes, field);
            (*env)->DeleteLocalRef(env, field);
        }
        call_object_setter(env, record, "setAttributes", attributes);
        (*env)->DeleteLocalRef(env, attributes);

        list_add(env, records, record);
        (*env)->DeleteLocalRef(env, record);
        SHPDestroyObject(shape);
    }
    SHPClose(hSHP);
    if (hDBF != NULL) DBFClose(hDBF);
    (*env)->DeleteLocalRef(env, coordCls);
    (*env)->DeleteLocalRef(env, intCls);
    return records;
}
