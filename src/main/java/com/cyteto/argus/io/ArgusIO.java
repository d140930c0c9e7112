/*
 * Converts an Argus configuration held by a BaseArgusManager to and from a YAML file. Export turns
 * every circle and scope into a nested tree of ordered maps and lists, with expressions rebuilt as
 * maps by exportExpr and exportScopeExpr, and dumps it through SnakeYAML. Import loads the file
 * into plain maps and lists. It registers all circles first, because grants inside scopes look
 * circles up by id in the manager while being built. Then it registers the scopes, parsing rule
 * maps with parseExpr and parseScopeExpr, the exact inverses of the two export methods.
 */
package com.cyteto.argus.io;

import com.cyteto.argus.AccessLevel;
import com.cyteto.argus.Circle;
import com.cyteto.argus.Grant;
import com.cyteto.argus.Scope;
import com.cyteto.argus.base.BaseArgusManager;
import com.cyteto.argus.base.BaseGrant;
import com.cyteto.argus.base.DeclarativeCircle;
import com.cyteto.argus.base.DeclarativeScope;
import com.cyteto.argus.base.Expr;
import com.cyteto.argus.base.FieldOperator;
import com.cyteto.argus.base.ScopeExpr;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * YAML import/export for Argus configurations.
 * <p>
 * Scopes are written with {@code scope} / {@code description} /
 * {@code classification} / {@code when-resource} / {@code grants}.
 * Circles use {@code circle} / {@code description} / {@code when-resource} /
 * {@code when-principal}. Structural operator nodes ({@code oneOf} / {@code
 * allOf} / {@code field}) keep their wrapped form.
 * </p>
 *
 * <h3>SnakeYAML pitfall for {@code *}</h3>
 *
 * <p>Wildcard values ({@code *}, {@code start*}, {@code *end}) <b>must
 * be double-quoted</b> in YAML. Bare {@code *} is the YAML alias
 * indicator and throws an {@code AnchorNotDefined} parser error. A
 * good rule: <b>quote every string value unconditionally</b> &mdash;
 * unambiguous and safe.</p>
 *
 * <pre>
 * scopes:
 *   - scope: "sample/matter/public"
 *     description: "Public documents"
 *     when-resource:
 *       kind: "matter"
 *       type: "documents"
 *       name: "*.pdf"
 *     grants: []
 * </pre>
 */
public class ArgusIO {

    /**
     * Writes circles before scopes. LinkedHashMap keeps that key order in the file, matching the
     * order importFrom needs, since grants refer to circles by id.
     */
    public static void export( BaseArgusManager manager, File file ) throws IOException {
        DumperOptions options = new DumperOptions();
        // Block style writes nested maps and lists as indented lines instead of inline braces and
        // brackets, giving the layout shown in the class example.
        options.setDefaultFlowStyle( DumperOptions.FlowStyle.BLOCK );
        options.setIndent( 2 );
        options.setPrettyFlow( true );
        Yaml yaml = new Yaml( options );

        Map<String, Object> root = new LinkedHashMap<>();
        root.put( "circles", exportCircles( manager.getAllCircles() ) );
        root.put( "scopes", exportScopes( manager.getAllScopes() ) );

        // FileWriter replaces any existing content of the file. Try-with-resources closes the
        // writer even when dump throws.
        try( Writer writer = new FileWriter( file ) ) {
            yaml.dump( root, writer );
        }
    }

    /**
     * Every circle gets its id and description. Only DeclarativeCircle carries rules, so any other
     * Circle implementation is written with just those two keys and comes back from import as a
     * DeclarativeCircle matching anything.
     */
    private static List<Map<String, Object>> exportCircles( List<Circle> circles ) {
        List<Map<String, Object>> result = new ArrayList<>();
        for( Circle circle : circles ) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put( "circle", circle.getId() );
            map.put( "description", circle.getDescription() );

            if( circle instanceof DeclarativeCircle ) {
                DeclarativeCircle declarative = (DeclarativeCircle) circle;
                // Omitting an Expr.Any rule round-trips, because importCircles turns a missing
                // when-resource key back into Expr.any().
                if( !(declarative.getRule() instanceof Expr.Any) ) {
                    map.put( "when-resource", exportExpr( declarative.getRule() ) );
                }
                // The principal rule is optional. When it is null the key is left out, and import
                // then never calls setPrincipalRule.
                if( declarative.getPrincipalRule() != null ) {
                    map.put( "when-principal", exportScopeExpr( declarative.getPrincipalRule() ) );
                }
            }
            result.add( map );
        }
        return result;
    }

    /**
     * Exports a resource-side {@link Expr} to its map form. Expressions
     * without a map form yield an empty map; {@link Expr.Any} circle rules
     * are omitted by the caller.
     */
    public static Map<String, Object> exportExpr( Expr expr ) {
        // Tests each Expr subtype in turn and fills the single key of the first match, recursing
        // for Or and And. The key names here must stay in step with the checks in parseExpr, or
        // exported files will not re-import.
        Map<String, Object> map = new LinkedHashMap<>();
        if( expr instanceof Expr.Type ) {
            map.put( "type", ((Expr.Type) expr).name );
        } else if( expr instanceof Expr.PrincipalIn ) {
            // Field references are written with toString and read back as strings by parseExpr.
            // The round trip therefore depends on toString producing text that the matching
            // factory accepts.
            map.put( "principalIn", ((Expr.PrincipalIn) expr).field.toString() );
        } else if( expr instanceof Expr.Navigate ) {
            map.put( "navigate", ((Expr.Navigate) expr).field.toString() );
        } else if( expr instanceof Expr.Delegate ) {
            Expr.Delegate d = (Expr.Delegate) expr;
            Map<String, Object> delegateMap = new LinkedHashMap<>();
            delegateMap.put( "circle", d.circleId );
            delegateMap.put( "via", d.field.toString() );
            map.put( "delegate", delegateMap );
        } else if( expr instanceof Expr.Or ) {
            List<Map<String, Object>> children = new ArrayList<>();
            for( Expr child : ((Expr.Or) expr).children ) {
                children.add( exportExpr( child ) );
            }
            // Child order is kept, so the oneOf list reads back into Expr.or with its children in
            // the same order.
            map.put( "oneOf", children );
        } else if( expr instanceof Expr.And ) {
            List<Map<String, Object>> children = new ArrayList<>();
            for( Expr child : ((Expr.And) expr).children ) {
                children.add( exportExpr( child ) );
            }
            map.put( "allOf", children );
        } else if( expr instanceof Expr.Field ) {
            Expr.Field f = (Expr.Field) expr;
            Map<String, Object> fieldMap = new LinkedHashMap<>();
            fieldMap.put( "name", f.nameRef.toString() );
            fieldMap.put( "operator", f.operator.name() );
            // A field test compares either against another path or against a literal, and exactly
            // one of the two keys is written. parseExpr checks for path first and otherwise reads
            // value.
            if( f.pathRef != null ) {
                fieldMap.put( "path", f.pathRef.toString() );
            } else {
                // The value is stored as its own object. The import side reads it back with
                // toString, so it always returns as a string.
                fieldMap.put( "value", f.value );
            }
            map.put( "field", fieldMap );
        }
        return map;
    }

    /**
     * Exports a principal-side {@link ScopeExpr} to its map form.
     * Expressions without a map form yield an empty map.
     */
    public static Map<String, Object> exportScopeExpr( ScopeExpr expr ) {
        // Mirrors exportExpr for the principal side, with more literal leaf kinds. An And node may
        // be collapsed into one multi-key map instead of an allOf list.
        Map<String, Object> map = new LinkedHashMap<>();
        if( expr instanceof ScopeExpr.Kind ) {
            map.put( "kind", ((ScopeExpr.Kind) expr).name );
        } else if( expr instanceof ScopeExpr.Type ) {
            map.put( "type", ((ScopeExpr.Type) expr).name );
        } else if( expr instanceof ScopeExpr.Name ) {
            map.put( "name", ((ScopeExpr.Name) expr).name );
        } else if( expr instanceof ScopeExpr.NamePattern ) {
            map.put( "name-pattern", ((ScopeExpr.NamePattern) expr).pattern );
        } else if( expr instanceof ScopeExpr.PathTemplateNode ) {
            map.put( "path-template", ((ScopeExpr.PathTemplateNode) expr).template );
        } else if( expr instanceof ScopeExpr.Path ) {
            map.put( "path", ((ScopeExpr.Path) expr).pattern );
        } else if( expr instanceof ScopeExpr.PrincipalIn ) {
            map.put( "principalIn", ((ScopeExpr.PrincipalIn) expr).field.toString() );
        } else if( expr instanceof ScopeExpr.Navigate ) {
            map.put( "navigate", ((ScopeExpr.Navigate) expr).field.toString() );
        } else if( expr instanceof ScopeExpr.Delegate ) {
            ScopeExpr.Delegate d = (ScopeExpr.Delegate) expr;
            Map<String, Object> delegateMap = new LinkedHashMap<>();
            // Scope delegates use the key scope where circle delegates use circle. parseScopeExpr
            // reads d.get("scope") to match.
            delegateMap.put( "scope", d.scopeId );
            delegateMap.put( "via", d.field.toString() );
            map.put( "delegate", delegateMap );
        } else if( expr instanceof ScopeExpr.Or ) {
            List<Map<String, Object>> children = new ArrayList<>();
            for( ScopeExpr child : ((ScopeExpr.Or) expr).children ) {
                children.add( exportScopeExpr( child ) );
            }
            map.put( "oneOf", children );
        } else if( expr instanceof ScopeExpr.And ) {
            // Flatten And into a map when all children are literal-based
            // — cleaner in YAML.
            List<ScopeExpr> children = ((ScopeExpr.And) expr).children;
            // Flattening is reversible because parseScopeExpr reads sibling keys as an implicit
            // And. Only these single-key literal nodes qualify, each kind at most once so that no
            // key is overwritten; any other And keeps the explicit allOf list.
            boolean allLiteral = children.stream().allMatch(
                    c -> c instanceof ScopeExpr.Kind
                            || c instanceof ScopeExpr.Type
                            || c instanceof ScopeExpr.Name
                            || c instanceof ScopeExpr.NamePattern
                            || c instanceof ScopeExpr.Path )
                    && children.stream().map( Object::getClass ).distinct().count() == children.size();
            // Example: And(Kind "matter", Type "documents") becomes {kind: matter, type:
            // documents}. And(Kind "a", Kind "b") has one distinct class against two children, so
            // it falls to allOf. Without this check the second kind would overwrite the first.
            if( allLiteral ) {
                for( ScopeExpr child : children ) {
                    // Each literal child yields a one-key map, and putAll merges those keys into
                    // this node.
                    map.putAll( exportScopeExpr( child ) );
                }
            } else {
                // A non-flattenable And, for example one containing Or, PathTemplateNode or Field,
                // stays explicit. parseScopeExpr reads it back through its allOf branch.
                List<Map<String, Object>> allOfChildren = new ArrayList<>();
                for( ScopeExpr child : children ) {
                    allOfChildren.add( exportScopeExpr( child ) );
                }
                map.put( "allOf", allOfChildren );
            }
        } else if( expr instanceof ScopeExpr.Field ) {
            ScopeExpr.Field f = (ScopeExpr.Field) expr;
            Map<String, Object> fieldMap = new LinkedHashMap<>();
            fieldMap.put( "name", f.nameRef.toString() );
            fieldMap.put( "operator", f.operator.name() );
            if( f.pathRef != null ) {
                fieldMap.put( "path", f.pathRef.toString() );
            } else {
                fieldMap.put( "value", f.value );
            }
            map.put( "field", fieldMap );
        }
        return map;
    }

    /**
     * Classification is written only when set. A grants list is always written, even when empty.
     * Each grant names its circle by id and its level by enum constant name, the forms
     * importGrants resolves.
     */
    private static List<Map<String, Object>> exportScopes( List<Scope> scopes ) {
        List<Map<String, Object>> result = new ArrayList<>();
        for( Scope scope : scopes ) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put( "scope", scope.getId() );
            map.put( "description", scope.getDescription() );
            if( scope.getClassification() != null ) {
                map.put( "classification", scope.getClassification() );
            }

            if( scope instanceof DeclarativeScope ) {
                // A scope that is not a DeclarativeScope gets no when-resource key. importScopes
                // requires that key, so such a scope is rejected when the file is read back.
                map.put( "when-resource", exportScopeExpr( ((DeclarativeScope) scope).getRule() ) );
            }

            List<Map<String, Object>> grantList = new ArrayList<>();
            for( Grant grant : scope.getGrants() ) {
                Map<String, Object> grantMap = new LinkedHashMap<>();
                grantMap.put( "grant", grant.getId() );
                grantMap.put( "description", grant.getDescription() );
                // The circle id is resolved through manager.getCircle on import, so it must name a
                // circle in the same file or one already registered.
                grantMap.put( "circle", grant.getCircle().getId() );
                grantMap.put( "level", grant.getAccessLevel().name() );
                grantList.add( grantMap );
            }
            map.put( "grants", grantList );
            result.add( map );
        }
        return result;
    }

    // ── import ─────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    public static void importFrom( File file, BaseArgusManager manager ) throws IOException {
        // A default Yaml loads into generic maps, lists and scalars, which the casts below assume.
        // Import adds to whatever the manager already holds.
        Yaml yaml = new Yaml();
        Map<String, Object> root;
        try( Reader reader = new FileReader( file ) ) {
            // SnakeYAML returns null for an empty document. A top-level list or scalar fails with
            // ClassCastException when it is assigned to the Map variable.
            root = yaml.load( reader );
        }
        // An empty file imports nothing and raises no error.
        if( root == null ) {
            return;
        }

        // Circles must be registered before scopes, because importGrants looks each grant's circle
        // up in the manager. A missing key defaults to an empty list. A key present with no value
        // yields null, and the loop then throws NullPointerException.
        importCircles( (List<Map<String, Object>>) root.getOrDefault( "circles", Collections.emptyList() ), manager );
        importScopes( (List<Map<String, Object>>) root.getOrDefault( "scopes", Collections.emptyList() ), manager );
    }

    @SuppressWarnings("unchecked")
    private static void importCircles( List<Map<String, Object>> circleMaps, BaseArgusManager manager ) {
        // Collects the new circles so their resolvers can be set in a second pass once every
        // circle is registered.
        List<DeclarativeCircle> imported = new ArrayList<>();
        for( Map<String, Object> circleMap : circleMaps ) {
            String id = (String) circleMap.get( "circle" );
            String description = (String) circleMap.get( "description" );

            // Only the outer keys are checked here. Nested rule keys are handled by parseExpr and
            // parseScopeExpr.
            checkKeys( "circle", id, circleMap, "circle", "description", "when-resource", "when-principal" );

            Map<String, Object> whenResource = (Map<String, Object>) circleMap.get( "when-resource" );
            // No when-resource key means the circle matches any resource. This is the same
            // Expr.any() that exportCircles leaves out.
            Expr rule = whenResource != null ? parseExpr( whenResource ) : Expr.any();

            DeclarativeCircle circle = new DeclarativeCircle( id, description, rule );

            Map<String, Object> whenPrincipal = (Map<String, Object>) circleMap.get( "when-principal" );
            if( whenPrincipal != null ) {
                circle.setPrincipalRule( parseScopeExpr( whenPrincipal ) );
            }

            manager.addCircle( circle );
            imported.add( circle );
        }

        // Wire up circle-to-circle resolver after all circles are registered
        for( DeclarativeCircle c : imported ) {
            // The method reference calls manager.getCircle each time it is used, so lookups see
            // every circle registered by then, not a snapshot.
            c.setResolver( manager::getCircle );
        }
    }

    @SuppressWarnings("unchecked")
    private static void importScopes( List<Map<String, Object>> scopes, BaseArgusManager manager ) {
        // Unlike circles, each scope gets its resolver right after it is added, with no second
        // pass. The resolver queries manager.getScope when used, so scopes added later in the loop
        // are still found.
        for( Map<String, Object> scopeMap : scopes ) {
            String id = (String) scopeMap.get( "scope" );
            String description = (String) scopeMap.get( "description" );
            // Accepts a boolean or any other scalar; see parseClassification.
            String classification = parseClassification( scopeMap.get( "classification" ) );
            Map<String, Object> whenResource = (Map<String, Object>) scopeMap.get( "when-resource" );

            if( whenResource == null ) {
                throw new IllegalArgumentException( "Scope '" + id + "' missing 'when:'" );
            }

            // Check only the outer keys; expression keys are checked by parseScopeExpr
            checkKeys( "scope", id, scopeMap, "scope", "description", "classification", "when-resource", "grants" );

            // Grants are built before the scope is created, so a bad grant throws before addScope.
            // That scope is not registered, but circles and earlier scopes from the file stay in
            // the manager.
            List<Map<String, Object>> grants = (List<Map<String, Object>>) scopeMap.getOrDefault( "grants", Collections.emptyList() );
            Grant[] grantArray = importGrants( grants, manager );

            DeclarativeScope scope = new DeclarativeScope( id, description, parseScopeExpr( whenResource ), grantArray );
            if( classification != null ) {
                scope.setClassification( classification );
            }
            manager.addScope( scope );
            scope.setResolver( manager::getScope );
        }
    }

    /**
     * Builds each grant from its id, description, circle id and level. A level or circle that
     * cannot be resolved stops the whole import.
     */
    private static Grant[] importGrants( List<Map<String, Object>> grants, BaseArgusManager manager ) {
        List<Grant> result = new ArrayList<>();
        for( Map<String, Object> grantMap : grants ) {
            String id = (String) grantMap.get( "grant" );
            String description = (String) grantMap.get( "description" );
            String circleId = (String) grantMap.get( "circle" );
            String levelStr = (String) grantMap.get( "level" );

            AccessLevel level;
            try {
                // valueOf matches constant names exactly and is case-sensitive. A missing level
                // key passes null, for which Enum.valueOf throws NullPointerException instead of
                // the IllegalArgumentException handled below.
                level = AccessLevel.valueOf( levelStr );
            } catch( IllegalArgumentException e ) {
                throw new IllegalArgumentException( "Grant '" + id + "' has unknown level '" + levelStr
                        + "'. Valid levels: " + Arrays.stream( AccessLevel.values() )
                        .map( AccessLevel::name )
                        .collect( Collectors.joining( ", " ) ) );
            }

            // Example: a grant with circle: "staff" fails here unless a circle with id "staff" was
            // registered earlier in this import or before it.
            Circle circle = manager.getCircle( circleId );
            if( circle == null ) {
                throw new IllegalArgumentException( "Grant '" + id + "' references unknown circle '" + circleId + "'" );
            }

            result.add( new BaseGrant( id, description, circle, level ) );
        }
        // Returned as an array because the DeclarativeScope constructor takes grants that way.
        return result.toArray( new Grant[0] );
    }

    /**
     * Parses a resource-side {@link Expr} from its YAML map form. Only the
     * first recognised key is evaluated; a node without any recognised key
     * is rejected.
     *
     * @param map expression node, either single-key (typical leaf) or {@code oneOf:} / {@code allOf:}
     * @return the parsed {@link Expr}
     */
    public static Expr parseExpr( Map<String, Object> map ) {
        // The order of these checks decides which key wins. For example, {type: x, navigate: y}
        // yields Expr.type("x") and navigate is ignored. Unlike parseScopeExpr, keys next to a
        // recognised one are not validated.
        if( map.containsKey( "type" ) ) {
            return Expr.type( map.get( "type" ).toString() );
        }
        if( map.containsKey( "principalIn" ) ) {
            return Expr.principalIn( map.get( "principalIn" ).toString() );
        }
        if( map.containsKey( "navigate" ) ) {
            return Expr.navigate( map.get( "navigate" ).toString() );
        }
        if( map.containsKey( "delegate" ) ) {
            @SuppressWarnings("unchecked")
            Map<String, Object> d = (Map<String, Object>) map.get( "delegate" );
            // Both circle and via are required. A missing one makes toString throw
            // NullPointerException.
            return Expr.delegate( d.get( "circle" ).toString(), d.get( "via" ).toString() );
        }
        if( map.containsKey( "oneOf" ) ) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> children = (List<Map<String, Object>>) map.get( "oneOf" );
            Expr[] childExprs = new Expr[children.size()];
            for( int i = 0; i < children.size(); i++ ) {
                childExprs[i] = parseExpr( children.get( i ) );
            }
            return Expr.or( childExprs );
        }
        if( map.containsKey( "allOf" ) ) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> children = (List<Map<String, Object>>) map.get( "allOf" );
            Expr[] childExprs = new Expr[children.size()];
            for( int i = 0; i < children.size(); i++ ) {
                childExprs[i] = parseExpr( children.get( i ) );
            }
            return Expr.and( childExprs );
        }
        if( map.containsKey( "field" ) ) {
            @SuppressWarnings("unchecked")
            Map<String, Object> f = (Map<String, Object>) map.get( "field" );
            String nameRef = f.get( "name" ).toString();
            // The operator text must equal a FieldOperator constant name, which is the form
            // exportExpr writes with name().
            FieldOperator operator = FieldOperator.valueOf( f.get( "operator" ).toString() );
            // When both path and value are present, path wins and value is ignored.
            if( f.containsKey( "path" ) ) {
                return Expr.fieldVsPath( nameRef, operator, f.get( "path" ).toString() );
            } else {
                return Expr.field( nameRef, operator, f.get( "value" ).toString() );
            }
        }
        throw new IllegalArgumentException( "Unknown circle expression node: " + map.keySet() );
    }

    /**
     * Parses a {@link ScopeExpr} from its YAML map form.
     * The node accepts {@code kind}, {@code type}, {@code name},
     * {@code name-pattern}, {@code path}, {@code path-template},
     * {@code principalIn}, {@code navigate}, {@code delegate},
     * {@code oneOf}, {@code allOf} and {@code field}; any other key is rejected.
     *
     * <p>Multiple sibling key-values combine via implicit AND.</p>
     *
     * @param map expression node, single-key or multi-key (implicit AND)
     * @return the parsed {@link ScopeExpr}
     */
    public static ScopeExpr parseScopeExpr( Map<String, Object> map ) {
        // Every recognised key adds one operand, in this fixed check order rather than file order.
        // For example, {kind: matter, type: documents, name: "*.pdf"} becomes And(Kind, Type,
        // Name), reversing the flattening in exportScopeExpr.
        List<ScopeExpr> operands = new ArrayList<>();

        if( map.containsKey( "kind" ) ) {
            operands.add( ScopeExpr.kind( map.get( "kind" ).toString() ) );
        }
        if( map.containsKey( "type" ) ) {
            operands.add( ScopeExpr.type( map.get( "type" ).toString() ) );
        }
        if( map.containsKey( "name" ) ) {
            operands.add( ScopeExpr.name( map.get( "name" ).toString() ) );
        }
        if( map.containsKey( "name-pattern" ) ) {
            operands.add( ScopeExpr.namePattern( map.get( "name-pattern" ).toString() ) );
        }
        if( map.containsKey( "path" ) ) {
            operands.add( ScopeExpr.path( map.get( "path" ).toString() ) );
        }
        if( map.containsKey( "path-template" ) ) {
            operands.add( ScopeExpr.pathTemplate( map.get( "path-template" ).toString() ) );
        }
        if( map.containsKey( "principalIn" ) ) {
            operands.add( ScopeExpr.principalIn( map.get( "principalIn" ).toString() ) );
        }
        if( map.containsKey( "navigate" ) ) {
            operands.add( ScopeExpr.navigate( map.get( "navigate" ).toString() ) );
        }
        if( map.containsKey( "delegate" ) ) {
            @SuppressWarnings("unchecked")
            Map<String, Object> d = (Map<String, Object>) map.get( "delegate" );
            operands.add( ScopeExpr.delegate( d.get( "scope" ).toString(), d.get( "via" ).toString() ) );
        }
        if( map.containsKey( "oneOf" ) ) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> children = (List<Map<String, Object>>) map.get( "oneOf" );
            ScopeExpr[] childExprs = new ScopeExpr[children.size()];
            for( int i = 0; i < children.size(); i++ ) {
                childExprs[i] = parseScopeExpr( children.get( i ) );
            }
            operands.add( ScopeExpr.or( childExprs ) );
        }
        if( map.containsKey( "allOf" ) ) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> children = (List<Map<String, Object>>) map.get( "allOf" );
            ScopeExpr[] childExprs = new ScopeExpr[children.size()];
            for( int i = 0; i < children.size(); i++ ) {
                childExprs[i] = parseScopeExpr( children.get( i ) );
            }
            operands.add( ScopeExpr.and( childExprs ) );
        }
        if( map.containsKey( "field" ) ) {
            @SuppressWarnings("unchecked")
            Map<String, Object> f = (Map<String, Object>) map.get( "field" );
            String nameRef = f.get( "name" ).toString();
            FieldOperator operator = FieldOperator.valueOf( f.get( "operator" ).toString() );
            if( f.containsKey( "path" ) ) {
                operands.add( ScopeExpr.fieldVsPath( nameRef, operator, f.get( "path" ).toString() ) );
            } else {
                operands.add( ScopeExpr.field( nameRef, operator, f.get( "value" ).toString() ) );
            }
        }

        // Reject unknown keys (e.g. typo "anyOf")
        Set<String> knownKeys = new HashSet<>( Arrays.asList(
                "kind", "type", "name", "name-pattern", "path", "path-template",
                "principalIn", "navigate", "delegate", "oneOf", "allOf", "field" ) );
        // Runs after the operands are built, so a malformed value under a known key, such as a
        // delegate without via, throws before an unknown key is reported.
        for( String key : map.keySet() ) {
            if( !knownKeys.contains( key ) ) {
                throw new IllegalArgumentException(
                        "Unknown scope expression key '" + key + "'. Known keys: "
                                + knownKeys + (key.equals( "anyOf" ) ? " (did you mean 'oneOf'?)" : "") );
            }
        }

        // An empty map {} contains no unknown keys but also no operands, so it is rejected here.
        if( operands.isEmpty() ) {
            throw new IllegalArgumentException( "Empty scope expression node: " + map.keySet() );
        }
        // A lone operand is returned unwrapped, so a single-key node never becomes a one-child
        // And. That keeps the re-imported shape the same as the one exported.
        return operands.size() == 1 ? operands.get( 0 ) : ScopeExpr.and( operands.toArray( new ScopeExpr[0] ) );
    }

    /**
     * true becomes "CLASSIFIED" and false means unclassified (null). Any other scalar is used as
     * text, so a number 3 becomes "3".
     */
    private static String parseClassification( Object value ) {
        if( value == null ) return null;
        if( value instanceof Boolean ) {
            return Boolean.TRUE.equals( value ) ? "CLASSIFIED" : null;
        }
        return value.toString();
    }

    /** Throws if any key in {@code map} is not in {@code knownKeys}. */
    static void checkKeys( String context, String identifier, Map<String, Object> map, String... knownKeys ) {
        // Used for the outer keys of circles and scopes. For example, a stray key grant in scope
        // "x" gives "Unknown key 'grant' in scope 'x'". The known keys are printed from a HashSet,
        // so their order is unspecified.
        Set<String> known = new HashSet<>( Arrays.asList( knownKeys ) );
        for( String key : map.keySet() ) {
            if( !known.contains( key ) ) {
                throw new IllegalArgumentException(
                        "Unknown key '" + key + "' in " + context + " '" + identifier + "'. "
                                + "Known keys: " + known );
            }
        }
    }

}
