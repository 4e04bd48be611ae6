/*
 * Issues and checks signed tokens. generateToken signs the claims of a JwtInfo with the single
 * private key, and validateToken tries each registered public key in the order added until one
 * verifies the token, then copies its standard and custom claims into a new JwtInfo. Keys are
 * mutable state that the setters must fill before use. Signing throws EWSException if no private
 * key was set.
 */
package zalmeno.jwt;

import zalmeno.webservice.common.enums.EWSResultEnum;
import zalmeno.webservice.common.exception.EWSException;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.LinkedList;

public class JwtProvider {

	String id;
	String wellKonowUrl;

	PrivateKey privKey = null;
	LinkedList<PublicKey> pubKeys = new LinkedList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWellKonowUrl() {
		return wellKonowUrl;
	}

	public void setWellKonowUrl(String wellKonowUrl) {
		this.wellKonowUrl = wellKonowUrl;
	}

	public void setPrivKey(PrivateKey privKey) {
		this.privKey = privKey;
	}


	public void addPubKey(PublicKey pubKey) {
		this.pubKeys.add(pubKey);
	}

	/**
	 * Returns null when no public keys are registered or every key fails. Any parse or
	 * verification error, such as a bad signature or an expired token, is swallowed and the next
	 * key is tried.
	 */
	public JwtInfo validateToken(String strToken) {
		JwtInfo objReturn = null;

		// Try each known public key until one validates the token
		for (PublicKey key : pubKeys) {
			try {
				Jws<Claims> token = Jwts.parserBuilder()
						.setSigningKey(key)
						.build()
						.parseClaimsJws(strToken);

				objReturn = new JwtInfo();
				Claims claims = token.getBody();
				objReturn.setIssuer(claims.getIssuer());
				objReturn.setExpiration(claims.getExpiration());
				objReturn.setIssued(claims.getIssuedAt());
				objReturn.setNotBefore(claims.getNotBefore());

				objReturn.setRole(getStringClaims(claims, "role"));
				objReturn.setUsername(getStringClaims(claims, "username"));

			} catch (Exception ex) {
			}

			if (objReturn != null) {
				break;
			}
		}
		return objReturn;
	}

	/**
	 * Non-string claim values are turned into text with String.valueOf, and an absent claim gives
	 * null.
	 */
	private String getStringClaims(Claims claims, String key) {
		Object claim = claims.get(key);
		return claim != null ? String.valueOf(claim) : null;
	}

	public String generateToken(JwtInfo info) throws EWSException {
		if (privKey == null) {
			throw new EWSException(EWSResultEnum.ERRORE_GENERICO, "No Valid Signature Key");
		}

		HashMap<String, Object> addClaims = new HashMap<>();
		// The issuer goes in both as a custom "issuer" claim and as the standard issuer set
		// further down.
		addClaims.put("issuer", info.getIssuer());
		addClaims.put("role", info.getRole());
		addClaims.put("username", info.getUsername());

		return Jwts.builder()
				.signWith(privKey)
				.addClaims(addClaims)
				.setNotBefore(info.getNotBefore())
				.setIssuedAt(info.getIssued())
				.setExpiration(info.getExpiration())
				.setIssuer(info.getIssuer())
				.compact();
	}

}
