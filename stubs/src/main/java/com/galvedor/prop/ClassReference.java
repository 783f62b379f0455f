/* Stand-in for the platform class com.galvedor.prop.ClassReference: a prop holding a class name, instantiated on demand. */
package com.galvedor.prop;

public class ClassReference extends GProp<String> {
    private boolean instantiated;
    private Object instance;

    public ClassReference() {
    }

    public ClassReference(Atom name) {
        super(name);
    }

    public ClassReference(Atom name, String className) {
        super(name);
        setPropValueIncognito(className);
    }

    @Override
    public Class<?>[] getValueClasses() {
        return new Class<?>[] { String.class };
    }

    @Override
    public ClassReference clone() throws CloneNotSupportedException {
        ClassReference c = (ClassReference) super.clone();
        c.instantiated = false;
        c.instance = null;
        return c;
    }

    /** An instance made once with the no-argument constructor; null when that fails. */
    public synchronized Object getRuntimeInstance() {
        if (!instantiated) {
            instantiated = true;
            String className = getPropValue();
            if (className != null) {
                try {
                    instance = Class.forName(className).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                    com.galvedor.ILog.WARNING(ClassReference.class, "Cannot instantiate " + className, e);
                }
            }
        }
        return instance;
    }
}
