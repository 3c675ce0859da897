#!/usr/bin/env bash
# Stand-in for the certificate authority (not the real CA): a test root CA, an intermediate UCA, members' cards and the UCA's CRL, made with openssl.
#   ca.sh DIR NAME...        makes the CA in DIR when it has none, then a card per NAME (PKCS#12 DIR/NAME.p12, PIN $PIN or 12345678)
#   ca.sh DIR -revoke NAME   revokes NAME's card and issues the CRL again (DIR/www/UCA.crl)
#   ca.sh DIR -uca NAME      another intermediate CA signed by the root: DIR/ca/NAME.pem
# DIR/UCA/UCA.p7b: the chain (root, UCA); DIR/CRL/UCA.crl: the CRL (DER); DIR/Partner/NAME.cer: each card's certificate (DER);
# DIR/www: the CA's download site (UCA.p7b, UCA.crl), to serve over HTTP.
set -e
dir=$(mkdir -p "$1" && cd "$1" && pwd); shift
pin=${PIN:-12345678}
mkdir -p "$dir/ca/certs" "$dir/www" "$dir/UCA" "$dir/CRL" "$dir/Partner"
cd "$dir/ca"

intermediate() { # NAME
	openssl req -new -newkey rsa:2048 -nodes -keyout "$1.key" -subj "/C=TW/O=Test CA/CN=Test $1" -out "$1.csr" 2>/dev/null
	openssl x509 -req -in "$1.csr" -CA root.pem -CAkey root.key -set_serial "0x$(openssl rand -hex 8)" -days 3650 \
		-extfile openssl.cnf -extensions ca_ext -out "$1.pem" 2>/dev/null
}
issue() { # NAME: a card's certificate from the UCA
	openssl req -new -newkey rsa:2048 -nodes -keyout "$1.key" -subj "/C=TW/O=Member/CN=$1" -out "$1.csr" 2>/dev/null
	openssl ca -batch -config openssl.cnf -extensions card -notext -in "$1.csr" -out "$1.pem" 2>/dev/null
}
gencrl() {
	openssl ca -batch -config openssl.cnf -gencrl -out uca.crl.pem 2>/dev/null
	openssl crl -in uca.crl.pem -outform DER -out "$dir/www/UCA.crl"
}

if [ ! -f uca.pem ]; then
	cat > openssl.cnf <<'CNF'
[ ca ]
default_ca = uca
[ uca ]
database = index.txt
new_certs_dir = certs
certificate = uca.pem
private_key = uca.key
serial = serial
crlnumber = crlnumber
default_md = sha256
default_days = 730
default_crl_days = 30
policy = any
unique_subject = no
crl_extensions = crl_ext
[ any ]
commonName = supplied
[ crl_ext ]
authorityKeyIdentifier = keyid:always
[ ca_ext ]
basicConstraints = critical, CA:true
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
[ card ]
keyUsage = critical, digitalSignature, keyEncipherment, dataEncipherment
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
[ req ]
distinguished_name = dn
[ dn ]
CNF
	: > index.txt
	openssl rand -hex 8 > serial
	echo 1000 > crlnumber
	openssl req -x509 -newkey rsa:2048 -nodes -keyout root.key -subj "/C=TW/O=Test CA/CN=Test Root CA" -days 7300 \
		-config openssl.cnf -extensions ca_ext -out root.pem 2>/dev/null
	intermediate uca
	openssl crl2pkcs7 -nocrl -certfile root.pem -certfile uca.pem -outform DER -out "$dir/www/UCA.p7b"
	cp "$dir/www/UCA.p7b" "$dir/UCA/UCA.p7b"
	gencrl
	cp "$dir/www/UCA.crl" "$dir/CRL/UCA.crl"
fi

case "$1" in
-revoke)
	openssl ca -batch -config openssl.cnf -revoke "$2.pem" 2>/dev/null
	gencrl ;;
-uca)
	intermediate "$2" ;;
*)
	for name in "$@"; do
		issue "$name"
		openssl pkcs12 -export -inkey "$name.key" -in "$name.pem" -passout "pass:$pin" -out "$dir/$name.p12"
		openssl x509 -in "$name.pem" -outform DER -out "$dir/Partner/$name.cer"
	done ;;
esac
