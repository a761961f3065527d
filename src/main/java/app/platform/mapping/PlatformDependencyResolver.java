package app.platform.mapping;

import names.ClassIdentifier;
import names.QualifiedName;
import names.SimpleName;

import java.util.Collection;

import descriptor.ClassDescriptor;

/**
 * Classes are looked up either by package plus simple name or by a full identifier.
 */
public interface PlatformDependencyResolver {
    // Whether a class with the given name can be provided in the given package
    boolean supports(QualifiedName packageName, SimpleName name);

    Collection<ClassDescriptor> findCandidates(QualifiedName packageName);

    ClassDescriptor resolve(ClassIdentifier classIdentifier);
}
