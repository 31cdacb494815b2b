/*
 * Answers JDO state-interrogation and JPA load-state questions about arbitrary objects from one
 * shared instance. JPA load checks poll the registered persistence providers, while JDO queries
 * look up the object's tracker through ObjectTrackers and branch on its kind: detached, object-id
 * or entity tracker, with member proxies and untracked objects treated as unknown. Entity answers
 * that depend on the manager are read under the manager's monitor. The interface methods route any
 * RuntimeException through a JPA or JDO translator; objectIdOf and stateOf do not.
 */
package com.fenvedex.engine;

import com.fenvedex.jdo.PMImpl;
import com.fenvedex.spi.DetachedTracker;
import com.fenvedex.spi.Tracker;

import java.util.List;

import javax.jdo.spi.StateInterrogation;
import javax.persistence.PersistenceUtil;
import javax.persistence.spi.LoadState;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceProviderResolverHolder;

public final class PersistenceStateHelper implements StateInterrogation,
   PersistenceUtil {

   /**
    * Sole instance created here; the constructor is private.
    */
   public static PersistenceStateHelper INSTANCE = new PersistenceStateHelper();
   
   private PersistenceStateHelper() {
   }
   
   public boolean isLoaded(Object object) {
      try {
         // Providers are asked in resolver order and the first answer other than UNKNOWN decides;
         // with no providers, or none that knows the object, it counts as loaded.
         for (PersistenceProvider provider: PersistenceProviderResolverHolder
            .getPersistenceProviderResolver().getPersistenceProviders()) {
            LoadState state = provider.getProviderUtil().isLoaded(object);
            if (state != LoadState.UNKNOWN) return state == LoadState.LOADED;
         }
         return true;
      } catch (RuntimeException e) {
         throw translateJpaException(e);
      }
   }

   public boolean isLoaded(
      Object object,
      String attributeName) {
      try {
         // The list is fetched once so both passes ask the same providers: first without touching
         // references, and only if all answer UNKNOWN, again with reference access.
         List<PersistenceProvider> providers = PersistenceProviderResolverHolder.getPersistenceProviderResolver().getPersistenceProviders();
         for (PersistenceProvider provider: providers) {
            LoadState state = provider.getProviderUtil().isLoadedWithoutReference(object, attributeName);
            if (state != LoadState.UNKNOWN) return state == LoadState.LOADED;
         }
         for (PersistenceProvider provider: providers) {
            LoadState state = provider.getProviderUtil().isLoadedWithReference(object, attributeName);
            if (state != LoadState.UNKNOWN) return state == LoadState.LOADED;
         }
         return true;
      } catch (RuntimeException e) {
         throw translateJpaException(e);
      }
   }
   
   public javax.jdo.PersistenceManager getPersistenceManager(Object object) {
      try {
         EntityTracker entry = ObjectTrackers.entryOf(object);
         // Untracked objects give null; a manager that does not implement the JDO interface fails
         // the cast and is translated below.
         if (entry == null) return null;
         return (javax.jdo.PersistenceManager) entry.getManager();
      } catch (RuntimeException e) {
         throw translateJdoException(e);
      }
   }
   
   public Object getObjectId(Object object) {
      try {
         return objectIdOf(object);
      } catch (RuntimeException e) {
         throw translateJdoException(e);
      }
   }

   /**
    * This returns the same id as getObjectId, because both delegate to objectIdOf.
    */
   public Object getTransactionalObjectId(Object object) {
      try {
         return objectIdOf(object);
      } catch (RuntimeException e) {
         throw translateJdoException(e);
      }
   }
   
   public Object getVersion(Object object) {
      try {
         Tracker tracker = ObjectTrackers.trackerOf(object);
         // Member proxies, untracked objects and other tracker kinds have no version and give
         // null.
         return tracker instanceof EntityTracker || tracker instanceof DetachedTracker || tracker instanceof ObjectIdTracker ? tracker.getVersion() : null;
      } catch (RuntimeException e) {
         throw translateJdoException(e);
      }
   }

   public Boolean isPersistent(Object object) {
      try {
         EntityTracker entry = ObjectTrackers.findEntry(object);
         // No entity entry means the state is unknown, so null is returned rather than FALSE.
         return entry == null ? null :
            entry.getState().isPersistent() ? Boolean.TRUE : Boolean.FALSE;
      } catch (RuntimeException e) {
         throw translateJdoException(e);
      }
   }

   public Boolean isTransactional(Object object) {
      try {
         EntityTracker entry = ObjectTrackers.findEntry(object);
         if (entry == null) return null;
         AbstractEntityManager manager = entry.getManager();
         // An entity without a manager counts as non-transactional. With a manager, the state is
         // read under the manager's monitor, the same lock isDirty and objectIdOf take.
         if (manager == null) return Boolean.FALSE;
         synchronized (manager) {
            return entry.getState().isTransactional() ?
               Boolean.TRUE : Boolean.FALSE;
         }
      } catch (RuntimeException e) {
         throw translateJdoException(e);
      }
   }

   public Boolean isDirty(Object object) {
      try {
         if (object == null) return null;
         Tracker tracker = ObjectTrackers.trackerOf(object);
         if (tracker instanceof MemberTrackerProxy || tracker == null) {
            return null;
         } else if (tracker instanceof DetachedTracker) {
            return tracker.isDirty();
         } else if (tracker instanceof ObjectIdTracker) {
            return Boolean.FALSE;
         } else {
            // Every tracker kind not tested above is cast to EntityTracker; an entity without a
            // manager is reported clean.
            EntityTracker entry = (EntityTracker) tracker;
            AbstractEntityManager manager = entry.getManager();
            if (manager == null) return Boolean.FALSE;
            synchronized (manager) {
               return tracker.isDirty();
            }
         }
      } catch (RuntimeException e) {
         throw translateJdoException(e);
      }
   }

   public Boolean isNew(Object object) {
      try {
         // Unlike its neighbours this never returns null: unknown objects map to
         // ObjectStates.ABSENT, and that state's isNew gives the answer.
         EntityState state = getState(object);
         return state.isNew() ? Boolean.TRUE : Boolean.FALSE;
      } catch (RuntimeException e) {
         throw translateJdoException(e);
      }
   }

   public Boolean isDeleted(Object object) {
      try {
         EntityTracker entry = ObjectTrackers.findEntry(object);
         return entry == null ? null :
            entry.getState().isDeleted() ? Boolean.TRUE : Boolean.FALSE;
      } catch (RuntimeException e) {
         throw translateJdoException(e);
      }
   }

   public Boolean isDetached(Object object) {
      try {
         Tracker tracker = ObjectTrackers.trackerOf(object);
         // Any tracker other than a detached one gives FALSE; only an untracked object gives null.
         return tracker == null ? null :
            tracker instanceof DetachedTracker ? Boolean.TRUE : Boolean.FALSE;
      } catch (RuntimeException e) {
         throw translateJdoException(e);
      }
   }

   public boolean makeDirty(Object object, String memberName) {
      try {
         EntityTracker entry = ObjectTrackers.entryOf(object);
         if (entry != null) {
            EntityType type = entry.getType();
            // A null member name marks the whole entity, passing -1; a named member must exist in
            // the type's members or UNKNOWN_MEMBER is thrown. Objects without an entry are left
            // alone and true is still returned.
            if (memberName == null) {
               entry.beforeModifyMember(-1);
            } else {
               Members members = type.getMembers();
               MemberMeta member = members.findMember(memberName);
               if (member == null) {
                  throw ErrorMessages.UNKNOWN_MEMBER.error("Field or property " + memberName, type.getName());
               }
               entry.beforeModifyMember(member.getMemberIx());
            }
         }
         return true;
      } catch (RuntimeException e) {
         throw translateJdoException(e);
      }
   }

   public Object objectIdOf(Object object) {
      if (object == null) return null;
      Tracker tracker = ObjectTrackers.trackerOf(object);
      if (tracker instanceof MemberTrackerProxy || tracker == null) {
         return null;
      } else if (tracker instanceof DetachedTracker) {
         return ((DetachedTracker) tracker).getObjectId();
      } else if (tracker instanceof ObjectIdTracker) {
         return ((ObjectIdTracker) tracker).getObjectId();
      } else {
         EntityTracker entry = (EntityTracker) tracker;
         // The id is looked up by the manager, cast to PMImpl, while holding its monitor; without
         // a manager there is no id.
         PMImpl manager = (PMImpl) entry.getManager();
         if (manager == null) return null;
         synchronized (manager) {
            return manager.getObjectIdByInfo(entry);
         }
      }
   }

   public EntityState getState(Object object) {
      try {
         return stateOf(object);
      } catch (RuntimeException e) {
         throw translateJdoException(e);
      }
   }
   
   public static EntityState stateOf(Object object) {
      // Never returns null. For example, a detached tracker whose isDirty is true maps to
      // DETACHED_DIRTY, an object-id tracker maps to PERSISTENT, and an entity with no state maps
      // to ABSENT.
      if (object == null) return ObjectStates.ABSENT;
      Tracker tracker = ObjectTrackers.trackerOf(object);
      if (tracker instanceof MemberTrackerProxy || tracker == null) {
         return ObjectStates.ABSENT;
      } else if (tracker instanceof DetachedTracker) {
         return tracker.isDirty() ?
               ObjectStates.DETACHED_DIRTY : ObjectStates.DETACHED;
      } else if (tracker instanceof ObjectIdTracker) {
         return ObjectStates.PERSISTENT;
      } else {
         EntityState state = ((EntityTracker) tracker).getState();
         return state == null ? ObjectStates.ABSENT : state;
      }
   }
   
   public static RuntimeException translateJpaException(RuntimeException e)
   {
      // A new translator is built on each call from Config.of(null); being public and static, this
      // JPA variant can be used by other code, while the JDO variant below is private to this
      // class.
      Config config = Config.of(null);
      ClassPath translator = new ClassPath(config);
      return translator.translate(e);
   }

   private RuntimeException translateJdoException(RuntimeException e)
   {
      Config config = Config.of(null);
      JdoExceptionTranslator translator = new JdoExceptionTranslator(config);
      return translator.translate(e);
   }
}
