/*
 * Checks the licence and the client's integrity with the account server; session returns when
 * access is granted and throws otherwise, an AccessDeniedException when refused. The offline build has
 * none: MenuState.admission stays null.
 */
package dev.bellevo.loader.auth;

public interface IntegritySession {
    void session() throws Exception;
}
