package com.cyteto.argus.files;

import com.cyteto.argus.base.BaseResource;

import java.io.File;

/**
 * A {@link com.cyteto.argus.Resource} backed by a {@link File}.
 *
 * <p>The {@link #getAddress()} is the absolute path.
 * The name is the file name.
 * The {@link #getKind()} is {@code "folder"}, {@code "file"} or {@code "vault"} (vault root).
 * The {@link #getVaultPath()} is the Unix-style path relative to the vault root,
 * always starting with {@code /}, e.g. {@code /Projekte/Apollo/Plan.pdf}.
 */
public class FileResource extends BaseResource {

    private final File file;
    private final String vaultPath;


    public FileResource( File file, File vaultRoot ) {
        // The kind comes from a static helper because it is needed inside the super call, before
        // any field is set.
        super( file.getAbsolutePath(), file.getName(), deriveKind( file, vaultRoot ), file.getName() );
        this.file = file;
        this.vaultPath = deriveVaultPath( file, vaultRoot );
    }


    public File getFile() {
        return file;
    }


    /**
     * Unix-style path relative to the vault root, always starting with {@code /}.
     * The vault root itself has path {@code /}.
     */
    public String getVaultPath() {
        return vaultPath;
    }


    private static String deriveKind( File file, File vaultRoot ) {
        // File.equals compares abstract paths, so both are made absolute first, as in
        // deriveVaultPath; a relative root then matches an absolute file and the reverse.
        if ( file.getAbsoluteFile().equals( vaultRoot.getAbsoluteFile() ) ) return "vault";
        // isDirectory queries the disk, so a path that does not exist becomes "file".
        return file.isDirectory() ? "folder" : "file";
    }


    private static String deriveVaultPath( File file, File vaultRoot ) {
        String root = vaultRoot.getAbsolutePath();
        String absolute = file.getAbsolutePath();
        if ( absolute.equals( root ) ) return "/";
        // Precondition: file lies inside vaultRoot. Root /data/vault and file
        // /data/vault/Projekte/Plan.pdf give /Projekte/Plan.pdf.
        String rel = absolute.substring( root.length() ).replace( File.separatorChar, '/' );
        // A root ending in a separator, such as /, leaves no leading slash. For example, /a under
        // root / gives "a", which becomes "/a".
        return rel.startsWith( "/" ) ? rel : "/" + rel;
    }

}
