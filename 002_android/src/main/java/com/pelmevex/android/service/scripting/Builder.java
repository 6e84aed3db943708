/*
 * Turns the registrations in a TypeRegistry into JavaScript that mirrors Java types inside a web
 * page. emit writes the fixed pelmevex_types runtime first. It then walks the namespaces, their
 * types, and each type's properties and methods, filling the format strings below with the
 * registered names. Each generated function collects its parameters into an arguments array and
 * passes it, with the namespace, type and member names, to a pelmevex_types call that serialises a
 * command. Nothing is cached, so every emit reads the registry again and types registered later
 * appear only in later output.
 */
package com.pelmevex.android.service.scripting;

import java.util.Map;

public class Builder {
    /**
     * Supplies every namespace, type, property and method name written into the script; it is read
     * on each emit and never modified here.
     */
    private TypeRegistry _registry;

    /**
     * The registry is kept as given, not copied, so registrations made after construction show up
     * in the next emit. A null registry is accepted here but makes emit throw when it asks for the
     * namespaces.
     */
    public Builder(TypeRegistry registry) {
        _registry = registry;

    }

    /**
     * true wraps the output in a script element and false returns bare JavaScript; the Boolean is
     * unboxed, so passing null throws.
     */
    public String emit(Boolean withTags) {
        StringBuilder script = new StringBuilder();

        if (withTags)
            script.append(ScriptTagBegin).append(newLine);

        // The runtime comes first so that pelmevex_types exists before any generated function
        // refers to it.
        script.append(ObjectModelScript).append(newLine);

        // Each namespace becomes one global variable through NamespaceFormat, and its types are
        // attached to it as properties. For that reason the namespace line has to precede its
        // types' constructors.
        for (Map.Entry<String, NamespaceRegistration> namespaceEntry : _registry.getNamespaces()
                .entrySet()) {
            final NamespaceRegistration namespaceRegistration = namespaceEntry.getValue();

            // Namespace set up
            script.append(String.format(NamespaceFormat, namespaceRegistration.getName())).append(newLine);

            // Types come out in the iteration order of a ConcurrentHashMap, which is unspecified.
            // Each type writes only to its own constructor and prototype, so types do not depend
            // on one another's position.
            for (Map.Entry<String, TypeRegistration> typeEntry : namespaceRegistration.getTypes().entrySet()) {
                final TypeRegistration typeRegistration = typeEntry.getValue();

                // Type set up

                // Constructor
                script.append(String.format(TypeConstructorFormatBegin, namespaceRegistration.getName(), typeRegistration.getName(), ""))
                        .append(newLine);
                // Begin and End are written back to back with an empty parameter slot, so every
                // generated constructor takes no parameters and sends an empty arguments array.
                // For namespace ns and type Foo the result is ns.Foo = function(){ var arguments =
                // []; pelmevex_types.create('ns', 'Foo', this, arguments); }; The constructor must
                // precede the prototype lines, because ns.Foo.prototype cannot be assigned while
                // ns.Foo is undefined.
                script.append(String.format(TypeConstructorFormatEnd, namespaceRegistration.getName(), typeRegistration.getName()))
                        .append(newLine);

                // Properties (Get and Set)
                for (Map.Entry<String, PropertyRegistration> propertyEntry : typeRegistration.getProperties().entrySet()) {
                    final PropertyRegistration propertyRegistration = propertyEntry.getValue();
                    // Each property gets a getter that takes a callback, because the value comes
                    // back through getProperty and ranGetProperty rather than as a return value.
                    // For property Name the getter is ns.Foo.prototype.getName = function(fn){
                    // pelmevex_types.getProperty('ns', 'Foo', 'Name', this, fn); };
                    script.append(String.format(GetPropertyFormat, namespaceRegistration.getName(), typeRegistration.getName(),
                            propertyRegistration.getName(), namespaceRegistration.getName(), typeRegistration.getName(), propertyRegistration.getName()))
                            .append(newLine);
                    script.append(String.format(SetPropertyFormatBegin, namespaceRegistration.getName(), typeRegistration.getName(), propertyRegistration.getName()));
                    // The setter's single argument is always named 'val' and takes the val
                    // parameter as its value. For example, setName(5) sends [{ name : 'val', value
                    // : 5 }] with the SetProperty command.
                    script.append(String.format(ArgumentFormat, "val", "val"));
                    script.append(String.format(SetPropertyFormatEnd, namespaceRegistration.getName(), typeRegistration.getName(), propertyRegistration.getName()))
                            .append(newLine);
                }

                // Methods
                for (Map.Entry<String, MethodRegistration> methodEntry : typeEntry.getValue().getMethods().entrySet()) {
                    final MethodRegistration methodRegistration = methodEntry.getValue();
                    // hasArgs picks the Begin format. With a return type and no arguments, the
                    // with-args template would produce function(, fn), which is not valid
                    // JavaScript.
                    Boolean hasArgs = methodRegistration.getArguments().size() > 0;

                    // Parameter names come from the arguments sorted by their registered index, so
                    // the signature follows declared positions. Arguments a at index 0 and b at
                    // index 1 give "a,b" whatever order the map holds them in.
                    Map<String, TypeRegistration> sortedArgumentList = methodRegistration.sortArguments();
                    String argumentList = join(sortedArgumentList, ",");

                    // A registered return type makes the generated method take a trailing fn
                    // callback and hand it to pelmevex_types.method. Without a return type, false
                    // is passed instead, so ranMethod finds no callback to call.
                    if (methodRegistration.getReturnType() != null) {
                        if (hasArgs) {
                            script.append(String.format(MethodWithReturnWithArgsFormatBegin, namespaceRegistration.getName(), typeRegistration.getName(),
                                    methodRegistration.getName(), argumentList)).append(newLine);
                        } else {
                            script.append(String.format(MethodWithReturnFormatBegin, namespaceRegistration.getName(), typeRegistration.getName(),
                                    methodRegistration.getName())).append(newLine);
                        }
                        // Each argument is pushed as its name plus the JavaScript parameter of
                        // that name. The registration name serves for both and equals the map key,
                        // because MethodRegistration.register sets it from the key. Push order
                        // follows the ConcurrentHashMap rather than the index order used for the
                        // signature, and each value travels with its name.
                        for (Map.Entry<String, TypeRegistration> argumentEntry : methodRegistration.getArguments().entrySet()) {
                            script.append(String.format(ArgumentFormat, argumentEntry.getValue().getName(), argumentEntry.getValue().getName()));
                        }
                        // For run(a, b) with a return type, the finished function reads
                        // ns.Foo.prototype.run = function(a,b, fn){ var arguments = [];
                        // arguments.push({ name : 'a', value : a }); arguments.push({ name : 'b',
                        // value : b }); pelmevex_types.method('ns', 'Foo', 'run', this, arguments,
                        // fn); };
                        script.append(String.format(MethodWithReturnFormatEnd, namespaceRegistration.getName(), typeRegistration.getName(),
                                methodRegistration.getName())).append(newLine);
                    } else {
                        if (hasArgs) {
                            script.append(String.format(MethodWithArgsFormatBegin, namespaceRegistration.getName(), typeRegistration.getName(),
                                    methodRegistration.getName(), argumentList)).append(newLine);
                        } else {
                            script.append(String.format(MethodFormatBegin, namespaceRegistration.getName(), typeRegistration.getName(),
                                    methodRegistration.getName())).append(newLine);
                        }
                        // The push loop is the same as in the branch above; the two branches
                        // differ only in the header and in the callback handed to method.
                        for (Map.Entry<String, TypeRegistration> argumentEntry : methodRegistration.getArguments().entrySet()) {
                            script.append(String.format(ArgumentFormat, argumentEntry.getValue().getName(), argumentEntry.getValue().getName()));
                        }
                        // MethodFormatEnd passes false where a callback would go, so the
                        // instance's _fn becomes false and the reply produces no call.
                        script.append(String.format(MethodFormatEnd, namespaceRegistration.getName(), typeRegistration.getName(),
                                methodRegistration.getName())).append(newLine);
                    }
                }

                // Destructors
                script.append(String.format(DestroyFormat, namespaceRegistration.getName(), typeRegistration.getName(), namespaceRegistration.getName(), typeRegistration.getName()));

            }
        }

        // Closes the element opened at the start; both checks read the same withTags, so the two
        // tags always come as a pair.
        if (withTags)
            script.append(ScriptTagEnd).append(newLine);

        return script.toString();
    }

    /**
     * Joins the map keys in the map's iteration order with the delimiter and no spaces, ignoring
     * the values. Keys a and b give "a,b", a single key gives just that key, and an empty map
     * gives an empty string.
     */
    private String join(Map<String, TypeRegistration> arguments, String delimiter) {
        StringBuilder result = new StringBuilder();
        // first suppresses the delimiter before the first key, so the result neither starts nor
        // ends with one.
        Boolean first = true;

        for (Map.Entry<String, TypeRegistration> arg : arguments.entrySet()) {
            if (first)
                first = false;
            else
                result.append(delimiter);

            result.append(arg.getKey());
        }

        return result.toString();
    }

    /**
     * This is the platform line separator used by every template below. It must stay declared
     * above them, because Java rejects a simple-name forward reference in a static initializer.
     */
    private static final String newLine = System.getProperty("line.separator");
    /**
     * Every created object is kept in pelmevex_types.instances. create pushes it with an empty
     * _id and sends its array index. The native reply reaches the global
     * pelmevexTypesRanCreate(index, id), which stores the real id. Later calls look the object up
     * by _id and do nothing if none matches. Each instance holds one _fn, so a second getProperty
     * or method call before the reply replaces the first callback. If mbx_internal.raiseCommand is
     * defined, the reply comes back synchronously as JSON and goes to the callback. Otherwise the
     * command is sent by navigating the page, and native code must call the pelmevexTypesRan*
     * globals itself. The on* hooks reach MBRIX only when both it and the handler are defined.
     */
    private static final String ObjectModelScript =
            new StringBuilder()
                    .append("var launchOnLoad = true; ").append(newLine)
                    .append("var pelmevex_types = {}; ").append(newLine)
                    .append("pelmevex_types.latest_index = 0; ").append(newLine)
                    .append("pelmevex_types.instances = []; ").append(newLine)
                    .append("pelmevex_types.findInstance = function(id){  ").append(newLine)
                    .append("    for(var i = 0; i < pelmevex_types.instances.length; i++){ ").append(newLine)
                    .append("        var instance = pelmevex_types.instances[i]; ").append(newLine)
                    .append("        if(instance._id == id) ").append(newLine)
                    .append("            return instance; ").append(newLine)
                    .append("    } ").append(newLine)
                    .append("    return false; ").append(newLine)
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.removeInstance = function(id){  ").append(newLine)
                    .append("    for(var i = 0; i < pelmevex_types.instances.length; i++){ ").append(newLine)
                    .append("        var instance = pelmevex_types.instances[i]; ").append(newLine)
                    .append("        if(instance._id == id) ").append(newLine)
                    .append("            pelmevex_types.instances.splice(i, 1); ").append(newLine)
                    .append("    } ").append(newLine)
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.createCommand = function(kind, namespace, type, name, index, id, arguments){ ").append(newLine)
                    .append("    var command = { ").append(newLine)
                    .append("        kind : kind, ").append(newLine)
                    .append("        namespace : namespace, ").append(newLine)
                    .append("        type : type, ").append(newLine)
                    .append("        name : name, ").append(newLine)
                    .append("        index : index, ").append(newLine)
                    .append("        id : id, ").append(newLine)
                    .append("        arguments : arguments ").append(newLine)
                    .append("    }; ").append(newLine)
                    .append("    return  JSON.stringify(command); ").append(newLine)
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.raiseCommand = function(cmd, fn){ ").append(newLine)
                    .append("\t if(typeof mbx_internal.raiseCommand != 'undefined'){ ").append(newLine)
                    .append("\t\tvar result = mbx_internal.raiseCommand(cmd);").append(newLine)
                    .append("\t\tvar resultObj = JSON.parse(result); ").append(newLine)
                    .append("\t\tif(fn){ ").append(newLine)
                    .append("\t\t\tfn(resultObj);").append("\t\t}\t").append(newLine)

                    // HACK: this is a really gruesome hack to allow the webviewclient to raise
                    // native commands
                    .append("\t } else{\t").append(newLine)
                    .append("         window.location = 'mbrix-command=' + cmd; ").append(newLine)
                    .append("\t }").append(newLine)
                            // end hack
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.create = function(namespace, type, o, arguments){ ").append(newLine)
                    .append("    o._id = ''; ").append(newLine)
                    .append("    pelmevex_types.instances.push(o); ").append(newLine)
                    .append("    var index = pelmevex_types.instances.length - 1; ").append(newLine)
                    .append("    var cmd = pelmevex_types.createCommand('Create', namespace, type, '', index, '', arguments); ").append(newLine)
                    .append("    pelmevex_types.raiseCommand(cmd, function(r){ pelmevexTypesRanCreate(r.index, r.id) }); ").append(newLine)
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.setProperty = function(namespace, type, name, o, arguments){ ").append(newLine)
                    .append("    var instance = pelmevex_types.findInstance(o._id); ").append(newLine)
                    .append("    if(instance){ ").append(newLine)
                    .append("        var cmd = pelmevex_types.createCommand('SetProperty', namespace, type, name, 0, instance._id, arguments); ").append(newLine)
                    .append("         pelmevex_types.raiseCommand(cmd, function(r){ pelmevexTypesRanSetProperty(r.id); }); ").append(newLine)
                    .append("    } ").append(newLine)
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.getProperty = function(namespace, type, name, o, fn){ ").append(newLine)
                    .append("    var instance = pelmevex_types.findInstance(o._id); ").append(newLine)
                    .append("    if(instance){ ").append(newLine)
                    .append("        instance._fn = fn; ").append(newLine)
                    .append("        var cmd = pelmevex_types.createCommand('GetProperty', namespace, type, name, 0, instance._id, []); ").append(newLine)
                    .append("        pelmevex_types.raiseCommand(cmd, function(r){ pelmevexTypesRanGetProperty(r.id, r.result);  }); ").append(newLine)
                    .append("    } ").append(newLine)
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.method = function(namespace, type, name, o, arguments, fn){ ").append(newLine)
                    .append("    var instance = pelmevex_types.findInstance(o._id); ").append(newLine)
                    .append("    if(instance){ ").append(newLine)
                    .append("        instance._fn = fn; ").append(newLine)
                    .append("        var cmd = pelmevex_types.createCommand('Method', namespace, type, name, 0, instance._id, arguments); ").append(newLine)
                    .append("        pelmevex_types.raiseCommand(cmd, function(r){ pelmevexTypesRanMethod(r.id, r.result); }); ").append(newLine)
                    .append("    } ").append(newLine)
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.destroy = function(namespace, type, o){ ").append(newLine)
                    .append("    var instance = pelmevex_types.findInstance(o._id); ").append(newLine)
                    .append("    if(instance){ ").append(newLine)
                    .append("        var cmd = pelmevex_types.createCommand('Destroy', namespace, type, '', 0, instance._id, []); ").append(newLine)
                    .append("        pelmevex_types.raiseCommand(cmd, function(r){ pelmevexTypesRanDestroy(r.id) }); ").append(newLine)
                    .append("    } ").append(newLine)
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.ranCreate = function(index, id){ ").append(newLine)
                    .append("    var instance = pelmevex_types.instances[index]; ").append(newLine)
                    .append("    instance._id = id; ").append(newLine)
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.ranGetProperty = function(id, result){ ").append(newLine)
                    .append("    var instance = pelmevex_types.findInstance(id); ").append(newLine)
                    .append("    if(instance){ ").append(newLine)
                    .append("        var fn = instance._fn; ").append(newLine)
                    .append("        if(fn){ ").append(newLine)
                    .append("            fn(result); ").append(newLine)
                    .append("        } ").append(newLine)
                    .append("    } ").append(newLine)
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.ranSetProperty = function(id){ ").append(newLine)
                    .append(" ").append(newLine)
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.ranMethod = function(id, result){ ").append(newLine)
                    .append("    var instance = pelmevex_types.findInstance(id); ").append(newLine)
                    .append("    if(instance){ ").append(newLine)
                    .append("        var fn = instance._fn; ").append(newLine)
                    .append("        if(fn){ ").append(newLine)
                    .append("            fn(result); ").append(newLine)
                    .append("        } ").append(newLine)
                    .append("    } ").append(newLine)
                    .append("}; ").append(newLine)
                    .append("pelmevex_types.ranDestroy = function(id){ ").append(newLine)
                    .append("    pelmevex_types.removeInstance(id); ").append(newLine)
                    .append("}; ").append(newLine)
                    .append(" ").append(newLine)
                    .append("function pelmevexTypesRanCreate(index, id){ ").append(newLine)
                    .append("\tconsole.log('pelmevexTypesRanCreate('+ index +', '+ id +')'); ").append(newLine)
                    .append("\tpelmevex_types.ranCreate(index, id); ").append(newLine)
                    .append("} ").append(newLine)
                    .append("function pelmevexTypesRanGetProperty(id, result){ ").append(newLine)
                    .append("\tpelmevex_types.ranGetProperty(id, result); ").append(newLine)
                    .append("} ").append(newLine)
                    .append("function pelmevexTypesRanSetProperty(id){ ").append(newLine)
                    .append("\tpelmevex_types.ranSetProperty(id); ").append(newLine)
                    .append("} ").append(newLine)
                    .append("function pelmevexTypesRanMethod(id, result){ ").append(newLine)
                    .append("\tpelmevex_types.ranMethod(id, result); ").append(newLine)
                    .append("} ").append(newLine)
                    .append("function pelmevexTypesRanDestroy(id){ ").append(newLine)
                    .append("\tpelmevex_types.ranDestroy(id); ").append(newLine)
                    .append("} ").append(newLine)
                    .append(" function onOrientationWillChange(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.orientationWillChange != 'undefined') MBRIX.orientationWillChange(); } ").append(newLine)
                    .append(" function onOrientationDidChange(orientation, width, height){ if(typeof MBRIX != 'undefined' && typeof MBRIX.orientationDidChange != 'undefined') MBRIX.orientationDidChange(orientation, width, height); } ").append(newLine)
                    .append(" function onApplicationDidEnterBackground(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.applicationDidEnterBackground != 'undefined') MBRIX.applicationDidEnterBackground(); } ").append(newLine)
                    .append(" function onApplicationWillEnterForeground(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.applicationWillEnterForeground != 'undefined') MBRIX.applicationWillEnterForeground(); } ").append(newLine)
                    .append(" function onPlayerPlaybackDidFinish(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.playerPlaybackDidFinish != 'undefined') MBRIX.playerPlaybackDidFinish(); } ").append(newLine)
                    .append(" function onPlayerPlaybackStateDidChange(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.playerPlaybackStateDidChange != 'undefined') MBRIX.playerPlaybackStateDidChange(); } ").append(newLine)
                    .append(" function onPlayerDurationAvailable(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.playerDurationAvailable != 'undefined') MBRIX.playerDurationAvailable(); } ").append(newLine)
                    .append(" function onOnWillClose(){ if(typeof MBRIX != 'undefined' && typeof MBRIX.onWillClose != 'undefined') MBRIX.onWillClose(); } ").append(newLine)
                    .append(" function onShouldRotateToOrientation(image){ if(typeof MBRIX != 'undefined' && typeof MBRIX.shouldRotateToOrientation != 'undefined') MBRIX.shouldRotateToOrientation(image); } ").append(newLine)
                    .append(" ").append(newLine)
                    .toString();

    /**
     * Declares the namespace as a global variable holding an empty object; namespace ns gives var
     * ns = {};
     */
    private static final String NamespaceFormat =
            "var %s = {};";

    /**
     * The three slots are namespace, type and parameter list. Inside the generated function the
     * local arguments array hides JavaScript's built-in arguments object, so the pushes that
     * follow go into this array.
     */
    private static final String TypeConstructorFormatBegin =
            "%s.%s = function(%s){ " + newLine + " var arguments = []; " + newLine;

    /**
     * Passing this lets the runtime track the object under construction; namespace and type are
     * written as quoted string literals.
     */
    private static final String TypeConstructorFormatEnd =
            "pelmevex_types.create('%s', '%s', this, arguments); " + newLine + " };";

    /**
     * Serves methods with neither a return type nor arguments. Paired with MethodFormatEnd, the
     * call sends its command and ignores any result.
     */
    private static final String MethodFormatBegin =
            "%s.%s.prototype.%s = function(){ " + newLine + " var arguments = []; " + newLine;

    /**
     * The fourth slot takes the comma-joined list from join exactly as written.
     */
    private static final String MethodWithArgsFormatBegin =
            "%s.%s.prototype.%s = function(%s){ " + newLine + " var arguments = []; " + newLine;

    /**
     * Namespace, type and method name are quoted, and the final false tells the runtime that there
     * is no callback.
     */
    private static final String MethodFormatEnd =
            "pelmevex_types.method('%s', '%s', '%s', this, arguments, false); " + newLine + " };";

    /**
     * The single fn parameter receives the result. Unlike the other Begin formats, this one opens
     * the arguments array on the same line as the header.
     */
    private static final String MethodWithReturnFormatBegin =
            "%s.%s.prototype.%s = function(fn){ var arguments = []; " + newLine;

    /**
     * The callback always follows the registered parameters, as in run(a,b, fn).
     */
    private static final String MethodWithReturnWithArgsFormatBegin =
            "%s.%s.prototype.%s = function(%s, fn){ " + newLine + " var arguments = []; " + newLine;

    /**
     * Passes the caller's fn, which the runtime stores on the instance and later calls with the
     * native result.
     */
    private static final String MethodWithReturnFormatEnd =
            "pelmevex_types.method('%s', '%s', '%s', this, arguments, fn); " + newLine + " };";

    /**
     * The setter name is 'set' plus the property name unchanged, so property Name gives setName
     * and property name gives setname.
     */
    private static final String SetPropertyFormatBegin =
            "%s.%s.prototype.set%s = function(val){ " + newLine + " var arguments = []; " + newLine;

    /**
     * Sends the one-element arguments array that ArgumentFormat built between the two halves.
     */
    private static final String SetPropertyFormatEnd =
            "pelmevex_types.setProperty('%s', '%s', '%s', this, arguments); " + newLine + " };";

    /**
     * A complete getter in one template. It has six slots because the names appear once in the
     * assignment and once, quoted, in the getProperty call.
     */
    private static final String GetPropertyFormat =
            "%s.%s.prototype.get%s = function(fn){ " + newLine + " pelmevex_types.getProperty('%s', '%s', '%s', this, fn); " + newLine + " };";

    /**
     * Written for every type after its methods, so it replaces any registered method called
     * Destroy. The instance leaves pelmevex_types.instances only when the reply reaches
     * ranDestroy, not when this call is made.
     */
    private static final String DestroyFormat =
            "%s.%s.prototype.Destroy = function(){ " + newLine + " pelmevex_types.destroy('%s', '%s', this); " + newLine + " };";

    /**
     * The first slot is quoted as the name; the second is inserted bare, so it is evaluated as a
     * JavaScript expression, normally the parameter of the same name. The surrounding spaces and
     * line breaks keep it apart from the adjoining template text.
     */
    private static final String ArgumentFormat =
            " " + newLine + " arguments.push({ name : '%s', value : %s }); " + newLine + " ";

    /**
     * Used only when emit is called with withTags true.
     */
    private static final String ScriptTagBegin =
            "<script type='text/javascript'>";

    private static final String ScriptTagEnd =
            "</script>";

}
