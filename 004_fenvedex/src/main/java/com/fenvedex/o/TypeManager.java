package com.fenvedex.o;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.Trackable;
import com.fenvedex.spi.TrackableSysType;
import com.fenvedex.spi.TrackableUserType;
import com.fenvedex.spi.Tracker;

import java.lang.reflect.Array;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.spi.PersistenceUnitInfo;

/**
* The main repository of OType instances that represent the
* model of types known to the system. Types are loaded
* and inter-connected during the initialization process.
*/
@SuppressWarnings({"unchecked", "rawtypes", "ConstantConditions"})
public final class TypeManager extends TypeClassLoader {

    /** Names of types that were already reported as not enhanced. */
    private static HST warnedTypes;

    /** Root of the user types. */
    private final UserType rootType;

    /** A map ext-sys-type to OType. */
    private final HashMapping typesByExtSysType;
    /** A map of TypeId to its OType */
    private final IntObjectMap typesById;
    /** A map of type's name to type */
    private final HashMapping typesByName;

    /**
     * An index of user types by their alias.
     * An alias shared by types of different classes maps to a list of these types.
     */
    private final HashMapping typesByAlias;
    // Entity types keyed by their id class. A class claimed by several types holds a string
    // listing them instead.
    private final HashMapping entityTypesByClass;
    /** Cache for subtype checks */
    private final LongObjectMap subtypeCache;
    /** A GEN to be used with the $auto generator */
    private final GEN autoSequence;
    /** A map of sequence generators keyed by their names */
    private final HashMapping sequences;
    /** The named queries keyed by their names */
    private final HashMapping queries;

    private final TSR provider;
    private final SCM queryRegistry;

    /** The current loading session, or null when no loading is in progress. */
    private TYS session;
    // Type count from the last loaded type data. An incremental load passes it to the provider.
    int typeCount;
    
    /**
    * Whether the system is using enhanced classes.
    */
    private final boolean enhanced;
    // Incremented once for each loading session whose end reports a failure.
    private int errorCount;

    private Config config;
    // 1 error, 2 warning, 3 ignore, 4 force, as set by setReflectionMode.
    private int reflectionMode;
    private boolean arrayDirtyTracking;
    // Set after the first full scan. Later initialize calls then do nothing.
    private boolean initialized;
    private final String mappingName;
    private final ErrorManager errorHandler;

    /** A union of all the fetch-groups defined in the system (may be empty). */
    private EDS fetchGroupSet;
    /** Class information used by fetch groups, keyed by class name. */
    private final HashMapping classInfoCache;

    /**
     * Constructs a new TypeManager and loads all user-types if
     * found in the metadata.
     */
    public TypeManager(TSR provider, ClassLoader loader, SCM queryRegistry, 
            PersistenceUnitInfo pui, String mapping, ErrorManager errorHandler, boolean enhanced) {
        // The date types below take this manager in their constructors, and the root user type is
        // registered just before them.
        super(new ResourceLoader(loader));
        this.classInfoCache = new HashMapping(11, 0.5f);
        this.rootType = new UserType(this);
        this.typesByExtSysType = new HashMapping(101, 0.5f);
        this.typesById = new IntObjectMap(101, 0.5f);
        this.typesByName = new HashMapping(51, 0.5f);
        this.typesByAlias = new HashMapping(31, 0.5f);
        this.entityTypesByClass = new HashMapping(11, 0.5f);
        this.subtypeCache = new LongObjectMap(31, 0.5f);
        this.sequences = new HashMapping(11, 0.5f);
        this.queries = new HashMapping(11, 0.5f);
        this.config = provider.getConfig();
        XmlNode entities = config.getRootNode().getChild("entities");
        this.setReflectionMode(entities.getAttribute("enhancement", "reflection"));
        arrayDirtyTracking = entities.getChild("dirty-tracking").getBooleanAttribute("arrays");
        this.provider = provider;
        this.autoSequence = new GEN(this, "$auto", 22, 0L, 1L);
        this.queryRegistry = queryRegistry;
        this.mappingName = mapping;
        this.errorHandler = errorHandler;
        this.enhanced = enhanced;
        // All shared maps are switched to thread-safe mode before any type is registered.
        this.typesByExtSysType.setThreadSafe();
        this.typesById.setThreadSafe();
        this.typesByName.setThreadSafe();
        this.typesByAlias.setThreadSafe();
        this.entityTypesByClass.setThreadSafe();
        this.subtypeCache.setThreadSafe();
        this.sequences.setThreadSafe();
        this.queries.setThreadSafe();

        // Built-in value types are registered first, each with its companion type when one exists.
        this.registerWithSubtypes(new BLT());
        this.registerWithSubtypes(new SBT());
        this.registerWithSubtypes(new CHT());
        this.registerWithSubtypes(new SST());
        this.registerWithSubtypes(new SIT());
        this.registerWithSubtypes(new SLT());
        this.registerWithSubtypes(new FLT());
        this.registerWithSubtypes(new DBT());
        this.registerWithSubtypes(new BGT().getCompanionType());
        this.registerWithSubtypes(new DCT().getCompanionType());
        this.registerWithSubtypes(new STT());
        this.registerType(rootType);
        this.registerWithSubtypes(new DAT(-30, Date.class, this).getCompanionType());
        this.registerWithSubtypes(new DAT(-35, Calendar.class, this).getCompanionType());
        this.registerWithSubtypes(new DAT(-32, java.sql.Date.class, this).getCompanionType());
        this.registerWithSubtypes(new DAT(-33, Time.class, this).getCompanionType());
        this.registerWithSubtypes(new DAT(-34, Timestamp.class, this).getCompanionType());

        // typeCount is still 0 here, so this first load requests the type data from 0.
        load(false, null, null);
    }

    /**
     * Sets the current reflection mode according to a configuration setting.
     *
     * @param mode The setting ("error", "warning", "ignore" or "force").
     */
    public void setReflectionMode(String mode) {
        if ("error".equalsIgnoreCase(mode)) {
            reflectionMode = 1;
        } else if ("warning".equalsIgnoreCase(mode)) {
            reflectionMode = 2;
        } else if ("ignore".equalsIgnoreCase(mode)) {
            reflectionMode = 3;
        } else {
            // Anything other than the three names above must be "force". Any other value fails
            // this assertion.
            InternalException.assertTrue("force".equalsIgnoreCase(mode));
            reflectionMode = 4;
        }
    }

    public TSR getProvider() {
        return provider;
    }

    public SCM getQueryRegistry() {
        return queryRegistry;
    }

    /**
     * Returns the current loading session,
     * null if no loading is in progress.
     */
    public TYS getSession() {
        return session;
    }

    /**
     * Return the $auto sequence generator.
     */
    public GEN getAutoSequence() {
        return autoSequence;
    }

    /**
     * Returns a newly allocated identity sequence generator for the
     * given entity type and registers it.
     */
    public GEN identitySequence(UserType entityType, int idType) {
        // A zero idType is resolved through the current session, so this case requires an active
        // loading session.
        if (idType == 0) {
            idType = session.getTypeResolver()
                    .resolveValueType(2);
        }
        // For alias "Order" the generator is named "Order$identity". A later call for the same
        // alias replaces the stored generator.
        String name = entityType.getAlias() + "$identity";
        GEN gen = new GEN(this, name, idType, 0L, 1L);
        this.sequences.put(name, gen);
        return gen;
    }

    public HashMapping getSequences() { return sequences; }


    /**
     * Returns the sequence generator of the given name, or null.
     */
    public final GEN getSequence(String name) {
        // $auto is served from its own field and is never looked up in the sequences map.
        if ("$auto".equals(name)) {
            return getAutoSequence();
        }
        return (GEN) sequences.get(name);
    }

    public IntObjectMap getTypesById() {
        return typesById;
    }

    public boolean isEnhancementEnabled() {
        return true;
    }

    public boolean isEnhanced() {
        return enhanced;
    }

    public Config getConfig() {
        return config;
    }

    public boolean isForced() {
        return reflectionMode==4;
    }

    public boolean isArrayDirtyTracking() {
        return arrayDirtyTracking;
    }

    public ErrorManager getErrorHandler() {
        return errorHandler;
    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Finds the type for the given instance or class, using the current
     * loading session if any, or by loading otherwise.
     */
    private synchronized OType findType(Object extSysType) {
        // Inside a session the lookup joins that session. Calling load here would replace the
        // active session and then clear it.
        if(session != null) {
            return session.loadType(extSysType);
        } else {
            return load(false, null, extSysType);
        }
    }

    /**
     * Runs a full scan once. Later calls simply return.
     *
     * @param className The class name passed to the scan, or null.
     */
    public synchronized void initialize(String className) {
        if( ! initialized) {
            load(true, className, null);
            initialized = true;
        }
    }

    /**
     * Loads the user types found in the metadata and rebuilds the derived structures.
     *
     * @return The type of the requested type object; or null
     */
    public synchronized OType load(boolean isFullScan, String filterClass, Object extSysType) {
        // A full scan or a lookup of a specific type requests the data from 0. A plain refresh
        // passes the count seen by the previous load.
        TYD typeData = provider.getTypeData(isFullScan || extSysType!=null ? 0 : typeCount);
        // When there is no type data, nothing changes, including typeCount and the derived
        // structures.
        if(typeData==null) {
            return null;
        }

        typeCount = typeData.getTypes().length;
        // The session is visible through getSession and findType only while this method runs.
        this.session = new TYS(this, typeData);

        boolean completed = false;
        OType result = null;
        try {
            session.start();

            if (isFullScan) {
                session.scan(filterClass);
            } else if (extSysType != null) {
                // A type already registered is returned without asking the session.
                result = (OType) typesByExtSysType.get(extSysType);
                if (result == null) {
                    result = session.loadType(extSysType);
                }
            }
            completed = true;
        } finally {
            // This runs even on failure. A session whose end returns true counts as an error, and
            // the session field is reset in every case.
            if (session.end(completed)) {
                errorCount++;
            }
            this.session = null;
        }

        // These are rebuilt from all registered types, and only after a load that did not throw.
        assignSubtypeRanges();
        buildQueries();
        initFetchGroups();

        // Validation runs last, over the fully rebuilt model.
        new TVR(this).validate();
        return result;
    }

    /**
     * Registers a system type and also its companion type, if any.
     */
    private void registerWithSubtypes(SMT type) {
        this.registerType(type);
        SMT parent = type.getCompanionType();
        if(parent!=null) {
            this.registerType(parent);
        }
    }

    /**
     * Registers a new OType in the system and curates the structure of the name-space maps.
     */
    public void registerType(OType type) {
        // Every type is indexed by id. Only user types other than the root also get name and alias
        // entries.
        typesById.put(type.getId(), type);
        if (type instanceof UserType && type != rootType) {
            final String name = type.getName();
            typesByName.put(name, type);
            final String alias = ((UserType) type).getAlias();

            Object previous = typesByAlias.get(alias);
            if (previous != null) {
                // See if the types actually do not denote the same class
                if (previous instanceof OType && ((OType) previous).getSysType() == type.getSysType()) {
                    // Re-registering a type of the same class replaces the earlier entry.
                    typesByAlias.put(alias, type);
                } else {
                    // Types of different classes that share an alias are collected in a list,
                    // which findByName reports as ambiguous.
                    if (previous instanceof ActiveList) {
                        ((ActiveList) previous).add(type);
                    } else {
                        final ActiveList t = new ActiveList(4);
                        t.add(previous);
                        t.add(type);
                        typesByAlias.put(alias, t);
                    }
                }
            } else {
                typesByAlias.put(alias, type);
            }
        }
        this.registerExtSysType(type);
    }

    public void registerExtSysType(OType type) {
        final Object extSysType = type.getExtSysType();
        if(extSysType!=null) {
            typesByExtSysType.put(extSysType, type);
        }
    }

    public void registerIdClass(Class cls, UserType entityType) {
        // A class that is already the id class of the direct super type is not registered again
        // for the subtype.
        if (entityType.getSuperType().getKeyInfo().getIdClass() != cls) {
            Object old = entityTypesByClass.put(cls, entityType);
            // A second entity type claiming the same class turns the entry into a string joining
            // the previous entry with the new type's name. getEntityTypeOf reports such a string
            // as an invalid id class.
            if (old != null) {
                entityTypesByClass.put(cls, old + ", " + entityType.getName());
            }
        }
    }

    public UserType getRootType() {
        return rootType;
    }

    /**
    * Returns the registered user types (except the root type)
    * whose descriptor flags share a bit with the given mask.
    */
    public UserType[] getEntityTypes(int mask) {
        final OType[] types = getAllTypes();
        final ActiveList result = new ActiveList(types.length);
        for (OType type : types) {
            // A type is included if its descriptor flags share any bit with the mask. The root
            // type never is.
            if (type instanceof UserType && type != rootType && (((UserType) type).getDescriptor().getFlags() & mask) != 0) {
                result.add(type);
            }
        }
        UserType[] values = new UserType[result.size()];
        result.toArray(values);
        return values;
    }

    /**
    * Returns the repository of all registered types.
    */
    private OType[] getAllTypes() {
        OType[] types = new OType[typesById.size()];
        typesById.copyValues(types);
        return types;
    }

    /**
    * Returns true if there are only few user types that are not derived.
    */
    public boolean isFewRoots() {
        int count = 0;
        for (UserType type : getEntityTypes(7)) {
            if (!type.isDerived()) {
                count++;
            }
        }
        // With count non-derived types, (count + 1) >> 1 <= 5 holds up to count 10: count 10 gives
        // 5, while count 11 gives 6.
        return (count + 1) >> 1 <= 5;
    }

    /**
    * Finds a type by its id number, reloading the metadata once if needed.
    *
    * Throws InternalException if not found after reloading.
    */
    public OType getTypeById(int typeId) {
        OType type = (OType) typesById.get(typeId);
        // A reload is attempted only outside a loading session. During a session an unknown id
        // returns null.
        if(type==null && session==null) {
            load(false, null, null);
            type = (OType) typesById.get(typeId);
            if(type==null) {
                throw new InternalException()
                        .withDetail("typeId", typeId);
            }
        }
        return type;
    }

    /**
     * Returns the exact OType for a given type object (a Class or an EST).
     */
    public OType getTypeOf(Object typeObj) {

        OType registered;
        // Lookup order: the exact type object, then the class name, the objectdb. prefix, enum
        // constant classes, containers, the fallback class, and finally loading.
        if ((registered = (OType) typesByExtSysType.get(typeObj)) != null) {
            return registered;
        }

        /*
        * Either Class or EST. Using the Class part of it.
        */
        Class cls = EST.getRawClass(typeObj);

        /*
        * Looking by class name.
        */
        OType type = (OType) typesByName.get(cls.getName());
        if (type != null) {
            return type;
        }

        /*
        * A class under the "objectdb." prefix is resolved through the class without that prefix.
        */
        if (cls.getName().startsWith("objectdb.")) {
            // The prefixed class resolves to the type of the unprefixed class, cached under the
            // prefixed type object.
            type = getTypeOf(toSysObject(typeObj));
            synchronized (this) {
                typesByExtSysType.put(typeObj, type);
            }
            return type;
        }

        /*
         * Moving up from enum constant classes to the enum class.
         */
        while (TYH.isEnum(cls) && cls.getSuperclass() != Enum.class) {
            cls = cls.getSuperclass();
            typeObj = cls;
        }

        if (TYH.isContainer(cls)) {
            for (OType candidate : getAllTypes()) {
                // The first registered type able to represent the container wins and is cached for
                // this type object.
                if (candidate.canRepresent(typeObj)) {
                    typesByExtSysType.put(typeObj, candidate);
                    return candidate;
                }
            }
        }

        Class fallback = TYH.getFallbackClass(cls);
        if (fallback != null) {
            return getTypeOf(fallback);
        }

        // Unresolved type objects reach the loader, which returns null when the provider has no
        // type data.
        return findType(typeObj);
    }

    /**
     * Returns the type object for the class name without the "objectdb." prefix.
     */
    public Object toSysObject(Object typeObj) {
        // For "objectdb.java.util.ArrayList" this loads "java.util.ArrayList". An EST keeps its
        // key type, element type and extension.
        final Class cls = loadSysClass(STH.substring(EST.getRawClass(typeObj).getName(), "objectdb.".length()));
        if (typeObj instanceof Class) {
            return cls;
        }
        final EST es = (EST) typeObj;
        return new EST(cls, es.getKeyType(), es.getElementType(), es.getExtension());
    }

    /**
    * Returns the type of a name or null if not found.
    *
    * @param typeName The full name of a type or an alias of it; null for the root type.
    */
    public OType getTypeByName(String typeName) {
        if(typeName==null) {
            // A null name denotes the root type.
            return rootType;
        }

        final Class cls = loadSysClass(typeName);
        // loadSysClass throws when neither a unique alias nor a class matches, so the alias lookup
        // below runs only when getTypeOf returns null.
        OType result = getTypeOf(cls);
        if(result==null) {
            // explicit alias?
            result = findByName(typeName);
        }
        return result;
    }

    /**
    * Returns the user type for the given alias if exactly one such type exists.
    *
    * @param typeName The alias of a type.
    * @return The user type or null if there is no such type.
    * Throws an exception if more than one type has that alias.
    */
    private UserType findByName(String typeName) {
        Object o = typesByAlias.get(typeName);
        if (o instanceof ActiveList) {
            // An alias shared by several classes is an error rather than an arbitrary pick.
            throw ErrorMessages.AMBIGUOUS_ALIAS.create(typeName, o.toString());
        }
        return (UserType) o;
    }

    /**
    * Capture the runtime type of the given instance.
    * First, the tracker of the instance is queried (if it returns a non-null type),
    * and then, the class of the instance is used.
    */
    public OType getTypeOfInstance(Object obj) {
        // A tracker's own type takes precedence over the instance's class.
        if (obj instanceof TrackableUserType) {
            Tracker tracker = ((Trackable) obj).__odbGetTracker();
            if (tracker != null) {
                OType dynamicType = tracker.getType();
                if (dynamicType != null) {
                    return dynamicType;
                }
            }
        }
        // IVP instances supply their type object instead of their class.
        return getTypeOf(obj instanceof IVP ? ((IVP)obj).getTypeObject() : obj.getClass());
    }

    /**
     * Retrieves the type of a member field according to its declared type.
     *
     * @param fld The field that declares a type.
     * @return The declared type of the member.
     */
    public OType getTypeOfRef(MDF fld) {
        return resolveType(fld.getTypeRef());
    }

    /**
    * Resolves the type represented by a declared type reference.
    * A user type whose class cannot be found is resolved as Object.
    */
    private OType resolveType(TRF trf) {
        Object obj = trf.getDeclaredType();
        // An array type is rebuilt from the resolved element type as the class of a zero-length
        // array; a String element yields String[].class.
        if (trf instanceof ATR) {
            OType elementType = resolveType(((ATR)trf).getElementRef());
            obj = Array.newInstance(elementType.getSysType(), 0).getClass();
        } else if(trf instanceof CTR) {
            TRF elementRef = ((CTR)trf).getElementRef();
            // Without an element reference the declared collection type is used as is.
            if (elementRef != null) {
                OType elementType = resolveType(elementRef);
                obj = new EST((Class)obj, null, elementType.getSysType(), null);
            }
        } else if (trf instanceof MTR) {
            MTR mapRef = (MTR) trf;
            TRF keyRef = mapRef.getKeyRef();
            // A map gets a parameterized EST only when its key reference is present.
            if (keyRef != null) {
                OType keyType = resolveType(keyRef);
                OType valueType = resolveType(mapRef.getValueRef());
                obj = new EST(
                        (Class)obj,
                        keyType.getSysType(),
                        valueType.getSysType(),
                        null);
            }
        } else if (trf instanceof UTR) {
            try {
                // A user type whose class cannot be loaded falls back to Object rather than
                // failing.
                obj = loadSysClass(trf.getClassName());
            } catch (TEX tex) {
                obj = Object.class;
            }
        }
        return getTypeOf(obj);
    }

    /**
     * Resolves the instance type and throws an exception if its not an entity type.
     */
    public UserType getEntityType(Object obj) {
        OType type = getTypeOfInstance(obj);
        if (type.isEntity()) {
            return (UserType)type;
        }
        throw ErrorMessages.NOT_ENTITY.create(type.getName());
    }

    /**
    * Returns the entity type of the requested id-class or null if not found.
    *
    * @param idClass The requested id-class.
    * @param exceptionOnNull Whether to throw an exception instead of returning null.
    */
    public UserType getEntityTypeOf(Class idClass, boolean exceptionOnNull) {
        Object result = entityTypesByClass.get(idClass);
        // A miss triggers one reload before deciding.
        if (result == null) {
            load(false, null, null);
            result = entityTypesByClass.get(idClass);
        }
        // A string entry means several entity types claimed the class. It yields INVALID_ID_CLASS
        // when exceptions are requested, and null otherwise.
        if (result instanceof UserType) {
            return (UserType) result;
        }
        if (!exceptionOnNull) {
            return null;
        }
        final String idClsName = idClass.getName();
        if (result == null) {
            throw ErrorMessages.UNKNOWN_ID_CLASS.create(idClsName);
        } else {
            throw ErrorMessages.INVALID_ID_CLASS.create(idClsName, String.valueOf(result));
        }
    }

    /**
     * Returns the class of the given name, preferring the class of a registered
     * user type with that alias.
     */
    public Class loadSysClass(String name) {
        // A registered alias takes precedence over a class of the same name. An ambiguous alias
        // throws here.
        OType type = findByName(name);
        if (type != null) {
            Class cls = type.getSysType();
            if (cls != null) return cls;
        }
        try {
            return loadClass(name);
        } catch (ClassNotFoundException e) {
            // The failure is logged before being wrapped and rethrown.
            logger.log(e);
            throw MSG.wrap(name, e);
        }
    }

    /**
    * Generates a synthetic class from the metadata of a registered user type.
    */
    @Override
    protected Class findClass(String name) throws ClassNotFoundException {
        // Only names of registered user types get a synthetic class. Anything else stays not
        // found.
        OType type = (OType) typesByName.get(name);
        if (!(type instanceof UserType)) {
            throw new ClassNotFoundException(name);
        }

        TDF tdf = ((UserType) type).getDescriptor();
        logger.log("Building a synthetic Class for " + name);

        return buildClass(name, tdf, true);
    }

    /**
    * Creates a new instance of the trackable class generated for the given class.
    *
    * @param cls A class that represents some persistent type we need to track.
    * @return A new instance of the generated trackable class.
    */
    public TrackableSysType createTrackable(Class cls) {
        TrackableSysType type;
        // Trackable classes are obtained and instantiated under the manager lock. Any failure
        // becomes an InternalException.
        synchronized (this) {
            try {
                type = (TrackableSysType) getTrackableClass(cls).newInstance();
            } catch (Exception e) {
                throw new InternalException(e);
            }
        }
        return type;
    }

    /**
     * Creates a new instance of a class through its type.
     *
     * @param cls The class.
     * @return The new instance.
     */
    public <T> T newInstanceOf(Class<T> cls) {
        return (T) getTypeOf(cls).newInstance();
    }


    /**
     * Assigns to every user type the sorted ids of the types below it.
     */
    private void assignSubtypeRanges() {
        // Only types matching mask 1 get id lists. The root gets one too, with a larger initial
        // capacity.
        final UserType[] entityTypes = getEntityTypes(1);
        HashMapping arrayMap = new HashMapping((entityTypes.length << 1) + 1, 0.5f);
        for (UserType entityType : entityTypes) {
            arrayMap.put(entityType, new IntArrayList(4));
        }
        arrayMap.put(rootType, new IntArrayList(64));
        /*
        * Going from each entity type up towards its super types and interfaces,
        * adding its id to each of them.
        */
        ActiveList queue = new ActiveList(8);
        // Each walk starts with the type itself, so every list holds the type's own id.
        for (UserType et : entityTypes) {
            queue.push(et);
            while (!queue.isEmpty()) {
                UserType t = (UserType) queue.pop();
                IntArrayList ids = (IntArrayList) arrayMap.get(t);
                int id = et.getId();
                // Ancestors without a list are passed through but not recorded. indexOf keeps an
                // id from being added twice when an ancestor is reached by several paths.
                if (ids != null && ids.indexOf(id) < 0) {
                    ids.add(id);
                }

                if (t.getSuperType() != null) {
                    queue.push(t.getSuperType());
                }

                for (UserType iface : t.getInterfaces()) {
                    queue.push(iface);
                }
            }
        }

        for (UserType t : entityTypes) {
            int[] array = ((IntArrayList) arrayMap.get(t)).toArray();
            // Each entity type receives its ids in ascending order, so {7, 3, 5} becomes {3, 5,
            // 7}.
            Arrays.sort(array);
            t.setSubtypeIds(array);
        }
        rootType.setSubtypeIds(((IntArrayList) arrayMap.get(rootType)).toArray());
    }


    /**
     * Returns true if the type with id t1 is the type with id t2
     * or one of its super types.
     */
    public boolean isSubtypeId(int t1, int t2) {
        // Both ids pack into one cache key: t1 3 and t2 5 give 0x0000000300000005.
        long key = (long) t1 << 32 | t2;
        Object result = subtypeCache.get(key);
        if (result != null) {
            return (Boolean) result;
        }
        // Both ids must belong to user types. A cached answer is reused without any type lookup.
        result = isSubtype((UserType) getTypeById(t1), (UserType) getTypeById(t2));
        subtypeCache.put(key, result);
        return (Boolean) result;
    }

    /*
    * Returns true if t1 is t2 or one of its super types
    * (interfaces are followed only when t1 is an interface).
    */
    private static boolean isSubtype(UserType t1, UserType t2) {
        if (t1 == t2) {
            return true;
        }
        // Interfaces of t2 are searched only when t1 is an interface. Otherwise only the
        // superclass chain is followed.
        if (t1.getDescriptor().isInterface()) {
            for (UserType iface : t2.getInterfaces()) {
                if (isSubtype(t1, iface)) {
                    return true;
                }
            }
        }
        final UserType superType = t2.getSuperType();
        if (superType == null) {
            return false;
        } else {
            return isSubtype(t1, superType);
        }
    }


    /**
     * Builds a map of all the named queries known to the system by name.
     */
    private void buildQueries() {
        // obtaining named-queries of the user types
        queries.clear();
        // The map was just cleared, so queries no longer declared disappear on each rebuild.
        // Registry queries are registered afterwards and replace any entity query of the same
        // name.
        for (UserType et : getEntityTypes(7)) {
            if (et instanceof UserType) {
                TDF tdf = et.getDescriptor();
                registerQueries(tdf.getNamedQueries(), tdf);
            }
        }
        // obtaining the queries of the query registry
        registerQueries(queryRegistry.getMetadata().getNamedQueries(), null);
    }


    private void registerQueries(QUD[] queries, TDF tdf) {
        for (QUD q : queries) {
            // Each query is bound to its declaring descriptor, or to null for registry queries. A
            // later query with the same name replaces an earlier one.
            q.setOwner(tdf);
            this.queries.put(q.getName(), q);
        }
    }

    /**
    * Retrieves the query object for the given query-name or throws an exception if not found.
    * Runs a full scan and then asks the query registry before failing.
    */
    public QUD getQuery(String alias, String charset) {
        QUD nq = (QUD) queries.get(alias);
        if (nq == null) {
            // A miss forces the one-time full scan before consulting the query registry with the
            // charset and mapping name.
            initialize(null);
            nq = (QUD) queries.get(alias);
            if (nq == null) {
                nq = queryRegistry.findQuery(alias, charset, mappingName);
            }
            if (nq == null) {
                throw ErrorMessages.UNKNOWN_QUERY.create(alias);
            }
        }
        return nq;
    }


    /**
     * Initializes the overall fetch-group set and prepares the entity types.
     */
    private void initFetchGroups() {
        // The set is rebuilt on every load, before the entity types are prepared.
        this.fetchGroupSet = buildFetchGroupSet(queryRegistry.getMetadata().getFetchGroups());
        for (UserType entityType : getEntityTypes(1)) {
            entityType.prepare();
        }
    }


    public EDS getFetchGroupSet() {
        return fetchGroupSet;
    }

    /**
     * Merges the given fetch groups into a single set.
     */
    public EDS buildFetchGroupSet(LSD[] groups) {
        if (groups.length == 0) {
            return EDS.EMPTY;
        }
        EDS result = EDS.EMPTY;
        // Groups merge left to right, starting from the empty set.
        for (LSD fg : groups) {
            result = result.merge(buildFetchGroup(fg));
        }
        return result;
    }

    private EDS buildFetchGroup(LSD fg) {
        CBD[] fields = fg.getAttributes();
        // A group without attributes contributes nothing and needs no class lookup.
        if (fields.length == 0) {
            return EDS.EMPTY;
        }
        final String className = fg.getClassName();
        // Class information is cached by class name for the life of the manager and is never
        // cleared.
        Object cached = classInfoCache.get(className);
        if (cached == null) {
            cached = TYH.getClassInfo(loadSysClass(className));
            classInfoCache.put(className, cached);
        }
        return new EDS(cached, fields);
    }


    public void checkEnhanced(Class cls) {
        // Modes 3 and 4 accept classes that are not enhanced silently. Mode 1 throws and mode 2
        // logs.
        if (reflectionMode >= 3) {
            return;
        }
        String name = cls.getName();
        if (reflectionMode == 1) {
            throw ErrorMessages.NOT_ENHANCED.create(name);
        } else if (reflectionMode == 2) {
            // The warned set is static, so each class name is warned about once across all
            // managers.
            if (warnedTypes == null) {
                warnedTypes = new HST(29, 0.5f);
            }
            if (!warnedTypes.contains(name)) {
                config.getLogManager().getLogger("type")
                        .warn("Type " + name + " is not enhanced.");
                warnedTypes.add(name);
            }
        }
    }

    /**
     * Constructs a diagnostic tree that represents all the known types.
     */
    public DebugNode exportTypes() {
        DebugNode tree = new DebugNode("Type-Manager", null);
        OType[] types = getAllTypes();
        OBH.sort(types);
        for (OType type : types) {
            tree.add(((BaseDbType) type).toTreeNode());
        }
        return tree;
    }

    /**
     * Returns the content of this type manager as a log tree.
     */
    public LogNode toLogTree() {
        final LogNode tree = new LogNode("typeManager"),
                types = tree.addChild("types"),
                others = tree.addChild("misc");
        tree.set("reflectionMode", reflectionMode);
        tree.set("fullScanCompleted", initialized);
        tree.set("mapping", mappingName);

        // Types
        OType[] allTypes = getAllTypes();
        OBH.sort(allTypes);
        for (OType type : allTypes) {
            types.add(type.newLogNode());
        }

        // Id classes
        {
            final LogNode identityClasses = others.addChild("idClasses");
            final HashMapping.Entry[] entries = new HashMapping.Entry[entityTypesByClass.size()];
            entityTypesByClass.copyEntries(entries);
            OBH.sort(allTypes);
            for (HashMapping.Entry entry : entries) {
                final LogNode node = identityClasses.addChild("idClass");
                node.set("id", entry.key);
                node.set("type", entry.value instanceof OType ? ((OType)entry.value).getName() : String.valueOf(entry.value));
            }
        }

        // Named Queries
        {
            final LogNode queries = others.addChild("queries");
            final QUD[] namedQueries = new QUD[this.queries.size()];
            this.queries.copyValues(namedQueries);
            OBH.sort(namedQueries);
            for (QUD nq : namedQueries) {
                queries.add(nq.toNode());
            }
        }

        // Sequences
        {
            final LogNode seqs = others.addChild("sequences");
            seqs.add(autoSequence.toLogNode());
            final GEN[] generators = new GEN[sequences.size()];
            sequences.copyValues(generators);
            OBH.sort(generators);
            for (GEN seq : generators) {
                seqs.add(seq.toLogNode());
            }
        }

        return tree;
    }

}
