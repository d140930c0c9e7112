package com.cyteto.argus;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Generic domain knowledge accessed during circle-local traversal and field matching.
 *
 * <p>Callers provide a {@code DomainContext} that encapsulates domain-specific
 * lookups behind a single interface.
 *
 * @see ArgusManager#getAccessLevel
 */
public interface DomainContext
{

    /**
     * Empty context: no domain objects, all lookups return {@code null} or empty list.
     */
    DomainContext EMPTY = new DomainContext()
    {
        // With no parent, any upward scope traversal stops at the first resource.
        @Override
        public Resource getScopeParent( Resource child )
        {
            return null;
        }

        @Override
        public List<Resource> resolveLinks( Resource list, String field )
        {
            // Returns an empty list rather than null, so callers can iterate the result without
            // checking.
            return Collections.emptyList();
        }

        @Override
        public Object getField( Resource r, String fieldName )
        {
            // null is the same answer as "field not applicable".
            return null;
        }

        @Override
        public Resource getNamedContext( String context )
        {
            // Every named context is treated as unknown.
            return null;
        }
    };


    /**
     * Returns the parent resource of {@code child} within its hierarchical scope.
     *
     * @param child the resource whose parent is required
     * @return parent resource, or {@code null} if there is none
     */
    public Resource getScopeParent( Resource child );


    /**
     * Navigate a link field on {@code list}.
     *
     * @param list  the resource to navigate from
     * @param field link field name
     * @return linked resources
     */
    public List<Resource> resolveLinks( Resource list, String field );


    /**
     * Navigate a link field on {@code list} with additional options.
     *
     * <p>The default implementation ignores the options.
     *
     * @param list    the resource to navigate from
     * @param field   link field name
     * @param options named options
     * @return linked resources
     */
    public default List<Resource> resolveLinks( Resource list, String field, Map<String, String> options )
    {
        // The options are dropped here; an implementation that honours them must override this
        // overload.
        return resolveLinks(list, field);
    }


    /**
     * Returns the value of {@code fieldName} as derived from the resource in {@code context}.
     *
     * @param context   the resource that identifies the domain object to read from
     * @param fieldName the field to read
     * @return field value, or {@code null} if not applicable
     */
    public Object getField( Resource context, String fieldName );


    /**
     * Returns a named context resource.
     *
     * @param context the name of the context
     * @return the context resource, or {@code null} if unknown
     */
    public Resource getNamedContext( String context );

}
