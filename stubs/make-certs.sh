#!/usr/bin/env bash
# Makes the test PKI with keytool alone, standing in for the bank's certificate authority: a test
# root (merchant/cert/test_root.cer), the stand-in bank's key (stubs/bank.pfx) and the test
# merchant's key (merchant/cert/testmerchant.pfx), both issued by that root. Its output is
# committed; run it again only to renew the keys.
set -e
cd "$(dirname "$0")/.."
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
keytool -genkeypair -keystore "$tmp/root.p12" -storetype PKCS12 -storepass rootpass -alias root \
	-keyalg RSA -keysize 2048 -validity 36500 -dname "CN=BOCTest Root CA, O=BOCTest, C=CN" -ext bc:c
keytool -exportcert -keystore "$tmp/root.p12" -storepass rootpass -alias root -rfc -file merchant/cert/test_root.cer

# issue keystore password alias dname
issue() {
	rm -f "$1"
	keytool -genkeypair -keystore "$1" -storetype PKCS12 -storepass "$2" -alias "$3" \
		-keyalg RSA -keysize 2048 -validity 36500 -dname "$4"
	keytool -certreq -keystore "$1" -storepass "$2" -alias "$3" -file "$tmp/req"
	keytool -gencert -keystore "$tmp/root.p12" -storepass rootpass -alias root -rfc \
		-infile "$tmp/req" -outfile "$tmp/cert" -validity 36500
	cat merchant/cert/test_root.cer >> "$tmp/cert"
	keytool -importcert -noprompt -keystore "$1" -storepass "$2" -alias "$3" -file "$tmp/cert"
}
issue stubs/bank.pfx bankpass bank "CN=PrirarixNetPay, OU=Merchants, OU=BANKCOMM, O=BOCTest, C=CN"
issue merchant/cert/testmerchant.pfx 12345678 testmerchant "CN=testmerchant, OU=Merchants, O=TestMerchant, C=CN"
