package com.cyteto.argus.files;

import com.cyteto.argus.DomainContext;
import com.cyteto.argus.Resource;
import com.cyteto.argus.base.SimplePrincipal;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * {@link DomainContext} for file system trees rooted at a vault directory.
 *
 * <ul>
 *   <li>{@link #getScopeParent} returns the parent directory as a {@link FileResource},
 *       using the vault root as the path boundary. The vault root itself returns {@code null}.
 *   <li>{@link #resolveLinks} returns an empty list.
 *   <li>{@link #getField} returns the principal value for {@code "value"} on a
 *       {@link SimplePrincipal} and the file name for {@code "name"} on a {@link FileResource}.
 * </ul>
 */
public class FileSystemContext implements DomainContext {

    private final File vaultRoot;


    public FileSystemContext( File vaultRoot ) {
        this.vaultRoot = vaultRoot;
    }


    @Override
    public Resource getScopeParent( Resource resource ) {
        if ( !( resource instanceof FileResource ) ) return null;
        FileResource fr = (FileResource) resource;
        // Stopping at the vault root keeps scope inheritance from climbing above the vault.
        if ( "vault".equals( fr.getKind() ) ) return null;
        File parent = fr.getFile().getParentFile();
        // A null parent at the file-system root also ends the walk.
        if ( parent == null ) return null;
        return new FileResource( parent, vaultRoot );
    }


    @Override
    public Object getField( Resource resource, String fieldName ) {
        // Only these two fields exist. Any other name yields null, which field comparisons see as
        // a missing value.
        if ( resource instanceof SimplePrincipal && "value".equals( fieldName ) ) {
            return ( (SimplePrincipal) resource ).getValue();
        }
        if ( resource instanceof FileResource ) {
            FileResource fr = (FileResource) resource;
            if ( "name".equals( fieldName ) ) return fr.getFile().getName();
        }
        return null;
    }


    @Override
    public List<Resource> resolveLinks( Resource resource, String linkName ) {
        // With no links, PrincipalIn, Navigate and Delegate never match here, and Field works only
        // with references that have no steps.
        return Collections.emptyList();
    }


    @Override
    public List<Resource> resolveLinks( Resource resource, String linkName,
            Map<String, String> attrs ) {
        return Collections.emptyList();
    }


    @Override
    public Resource getNamedContext( String name ) {
        // Any field reference to a named context therefore makes Field throw
        // IllegalArgumentException.
        return null;
    }

}
