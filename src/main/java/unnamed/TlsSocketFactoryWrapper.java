/*
 * Forwards every socket request to the delegate, which decides the protocols, ciphers and
 * connection. Each createSocket overload casts the delegate's result to SSLSocket, so a delegate
 * that returns any other socket type makes the call fail with ClassCastException, and then returns
 * the SslSocketWrapper around it. The cipher suite lists come straight from the delegate.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wrapper for {@link SSLSocketFactory} that wraps every socket created by the
 * delegate in a {@link SslSocketWrapper}.
 */
public final class TlsSocketFactoryWrapper extends SSLSocketFactory {

  public final SSLSocketFactory delegate;

  public TlsSocketFactoryWrapper(SSLSocketFactory delegate) {
    this.delegate = delegate;
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    // Layers TLS over an already connected socket; autoClose is passed on unchanged, so whether
    // closing this socket also closes the underlying one is up to the delegate.
    SSLSocket socketClass = (SSLSocket) delegate.createSocket(socket, host, port, autoClose);
    return new SslSocketWrapper(socketClass);
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
   SSLSocket socket = (SSLSocket) delegate.createSocket(host, port);
   return new SslSocketWrapper(socket);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost,
                             int localPort) throws IOException {
    SSLSocket socket = (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
    return new SslSocketWrapper(socket);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    SSLSocket socket = (SSLSocket) delegate.createSocket(host, port);
    return new SslSocketWrapper(socket);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                             int localPort) throws IOException {
    SSLSocket socket = (SSLSocket) delegate.createSocket(address, port, localAddress, localPort);
    return new SslSocketWrapper(socket);
  }

  @Override
  public Socket createSocket() throws IOException {
    // The socket returned here is not yet connected, but it is cast and wrapped the same way as
    // the others.
    SSLSocket socket = (SSLSocket) delegate.createSocket();
    return new SslSocketWrapper(socket);
  }
}
